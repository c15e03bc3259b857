/*
 * Iterates a uniform pair's two elements, left then right; i counts calls to next, and removal is
 * unsupported.
 */
package arcade.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class PairUniformIterator implements Iterator{

  private byte i;
  final Pair.Uniform pair;
  
  PairUniformIterator(Pair.Uniform uniform) {
    this.pair = uniform;
    this.i = 0;
  }
  
  @Override
  public boolean hasNext() {
    if(i < 2)
      return true;
    return false;
  }

  @Override
  public Object next() {
    // A third call finds i at 2 and throws NoSuchElementException.
    switch(i++) {
      case 0:
        return pair.left();
      case 1:
        return pair.right();
      default:
        throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
