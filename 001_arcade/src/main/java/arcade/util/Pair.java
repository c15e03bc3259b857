package arcade.util;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A pair of two elements.
 */
public interface Pair<L, R> {

  public L left();
  
  public R right();
  
  @Override
  public boolean equals(Object other);
  @Override
  public int hashCode();
  
  /**
   * A generic pair is not per se tight to its elements. The changes for the elements of this pairs may
   * not reflect in this pair. It can be easily implemented as static class.
   */
  public static abstract class Generic<L, R> implements Pair<L, R>{
    
    @Override
    public boolean equals(Object obj) {
      // Only left and right are compared, so a Generic and a Uniform holding the same elements are
      // equal.
      return obj instanceof Pair<?, ?> ? Pairs.equals(this, (Pair<?, ?>)obj) : false; 
    }
    
    @Override
    public String toString() {
      return Pairs.toString(this);
    }
    
    @Override
    public int hashCode() {
      // Must match Pairs.hashCode so that equal pairs of different classes hash alike.
      return Pairs.hashCode(this);
    }
  }
  
  /**
   * A uniform pair is a pairs with both elements of the same kind. It must not be
   * implemented as a list of two elements but for performance reasons as two variables always
   * representing the current elements.
   */
  public static abstract class Uniform<T> extends AbstractCollection<T> implements Pair<T, T>{
    
    /**
     * Pair equality replaces collection equality here. Order counts, so (a,b) differs from (b,a).
     */
    @Override
    public boolean equals(Object obj) {
      return obj instanceof Pair<?, ?> ? Pairs.equals(this, (Pair<?, ?>)obj) : false; 
    }
    
    @Override
    public String toString() {
      return Pairs.toString(this);
    }
    
    @Override
    public int hashCode() {
      return Pairs.hashCode(this);
    }
    
    @Override
    public Iterator<T> iterator() {
      // left() and right() are read when reached, so iteration sees the current elements.
      return new PairUniformIterator(this);
    }
    
    @Override
    public int size() {
      return 2;
    }
  }
}
