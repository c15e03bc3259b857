/*
 * Two values of one type stored in a two-slot Object array. The pair can be built from two values,
 * from a collection or an array of exactly two elements, or from the two consecutive entries of an
 * array or list that start at an offset. left() and right() read slots 0 and 1, and their
 * unchecked casts hold because every constructor stores only T values.
 */
package arcade.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ArrayPair<T> extends Pair.Uniform<T> implements Pair<T, T> {
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    
    private final Object[] array;
    
    public ArrayPair(T left, T right) {
        this.array = new Object[2];
        this.array[LEFT] = left;
        this.array[RIGHT] = right;
    }
    
    public ArrayPair(Collection<T> tuple) {
    	this.array = new Object[2];
    	// Size is checked before iterating, so a wrong size fails with this message. Left and
    	// right follow the collection's iteration order, so for an unordered set which element
    	// lands on which side is not fixed.
    	if (tuple.size() != 2) {
    		throw new IllegalArgumentException("A pair needs 2 and only 2 elements");
    	}
    	Iterator<T> iterator = tuple.iterator();
    	this.array[LEFT] = iterator.next();
    	this.array[RIGHT] = iterator.next();
    }
    
    public ArrayPair(T[] array) {
    	this.array = new Object[2];
    	if (array.length != 2) {
    		throw new IllegalArgumentException("A pair needs 2 and only 2 elements");
    	}
    	this.array[LEFT] = array[LEFT];
    	this.array[RIGHT] = array[RIGHT];
    }
    
    public ArrayPair(T[] array, int offset) {
    	this.array = new Object[2];
    	// Example: length 5, offset 3 passes and takes elements 3 and 4, while offset 4 throws. A
    	// negative offset passes this check, but the indexing below then throws.
    	if (array.length < offset + 2) {
    		throw new IllegalArgumentException("Invalid starting position");
    	}
    	this.array[LEFT] = array[offset];
    	this.array[RIGHT] = array[offset + 1];
    }
    
    public ArrayPair(List<T> array, int offset) {
    	this.array = new Object[2];
    	// Same bounds rule as the array form, measured with the list's size.
    	if (array.size() < offset + 2) {
    		throw new IllegalArgumentException("Invalid starting position");
    	}
    	this.array[LEFT] = array.get(offset);
    	this.array[RIGHT] = array.get(offset + 1);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public T left() {
        return (T) (this.array[LEFT]);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public T right() {
        return (T) (this.array[RIGHT]);
    }
    
}
