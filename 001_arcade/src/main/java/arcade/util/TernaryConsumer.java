/*
 * Three-argument counterpart of Consumer; accept returns nothing.
 */
package arcade.util;

@FunctionalInterface
public interface TernaryConsumer<T,U,V> {
	void accept(T t, U u, V v);
}
