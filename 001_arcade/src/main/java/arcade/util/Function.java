package arcade.util;

/**
 * Interface for defining functions.
 * 
 * @param <D> the domain of this function.
 * @param <C> the image set of this function.
 */
public interface Function<D, C> {

  /**
   * Returns the image of the given element.
   * @param domainElement
   * @return image element.
   */
  public C of(D domainElement);

  /**
   * A function that is both a surjection and injective.
   * 
   * @param <D>
   * @param <C>
   */
  static interface Bijection<D, C> extends Injection<D, C>, Surjection<D, C> {

    /**
     * Returns the unique inverse bijection of this bijection. If f : C -> D is an inverse mapping of this,
     * f(this(d)) == d for all d \in D and this(f(c)) == c for all c \in C.
     * @return inverse function.
     */
    public Bijection<C, D> inverse();
  }

  /**
   * An injective function is one-to-one.
   */
  static interface Injection<D, C> extends Function<D, C> {}
  
  /**
   * A surjective function is one that is applied everywhere and each element in the co-domain is mapped at least once.
   */
  static interface Surjection<D, C> extends Function<D, C>{}
}
