/*
 * Static helpers give any Pair value equality, hashing and text form, plus views that swap sides,
 * wrap a map entry, or synchronize access. Each view reads through to the wrapped object on every
 * call, so later changes show through.
 */
package arcade.util;

import java.util.Map;

public final class Pairs {
  public static boolean equals(Pair<?, ?> pair1, Pair<?, ?> pair2) {
    // Two nulls are equal; a null against a pair is not.
    if (pair1 == null || pair2 == null) {
      return pair1 == pair2 ? true : false;
    }
    return ((pair1.left() == null ? pair2.left() == null : pair1.left().equals(pair2.left()))
        && (pair1.right() == null ? pair2.right() == null : pair1.right().equals(pair2.right())));
  }

  public static int hashCode(Pair<?, ?> pair) {
    // Example: a null left and a right hashing to 5 gives 961 + 5 = 966; a null pair hashes to 0.
    return (pair == null ? 0 : ((pair.left() == null ? 31 * 31 : 31 * 31 + 31 * pair.left().hashCode()) 
        + (pair.right() == null ? 0 : pair.right().hashCode())));
  }

  public static String toString(Pair<?, ?> pair) {
    return (pair == null ? "null" : "(" + pair.left() + "," + pair.right() + ")");
  }

  public static <L, R> Pair<R, L> reverse(final Pair<L, R> pair) {
    return new Pair.Generic<R, L>() {
      @Override
      public R left() {
        return pair.right();
      }

      @Override
      public L right() {
        return pair.left();
      }
    };
  }
  
  public static <T> Pair.Uniform<T> reverse(final Pair.Uniform<T> pair) {
    return new Pair.Uniform<T>(){
      @Override
      public T left() {
        return pair.right();
      }
      @Override
      public T right() {
        return pair.left();
      }     
    };
  }

  public static <K, V> Pair<K, V> asPair(final Map.Entry<K, V> entry) {
    return new Pair.Generic<K, V>(){
      @Override
      public K left() {
        return entry.getKey();
      }

      @Override
      public V right() {
        return entry.getValue();
      }
    };
  }

  /**
   * The wrapper's methods lock the wrapper itself, not the wrapped pair.
   */
  public static <L, R> Pair<L, R> synchronizedPair(final Pair<L, R> pair) {
    return new Pair.Generic<L, R>(){
      @Override
      public synchronized L left() {
        return pair.left();
      }
  
      @Override
      public synchronized R right() {
        return pair.right();
      }      
    };
  }
}
