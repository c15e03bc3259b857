package arcade.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A {@link Space} implemented using a {@link HashMap}.
 * <p>
 * Performance:
 * <ul>
 * <li>{@link #get(int...)}, {@link #set(Object, int...)}, {@link #remove(int...)}: O(1)
 * <li>{@link #isEmpty()}: O(1)
 * </ul>
 * 
 * @param <T> the type of the values contained in this space
 */
public class HashSpace<T> implements Space<T> {

	private final int dimensions;
	/**
	 * Keys are list views over the caller's array, hashed and compared by content. An array passed
	 * to set must not be changed afterwards, or its stored hash no longer matches.
	 */
	private final HashMap<List<Integer>, T> map = new HashMap<List<Integer>, T>();

	/**
	 * @param dimensions number of coordinates of each point; must not be negative
	 */
	public HashSpace(int dimensions) {
		// Zero is allowed: then only the empty coordinate list is a key, so the space holds at
		// most one value.
		if (dimensions < 0) {
			throw new IllegalArgumentException();
		}
		this.dimensions = dimensions;
	}

	@Override
	public T get(int... coordinates) {
		if (coordinates.length != this.dimensions) {
			throw new IllegalArgumentException(
					"Invalid coordindates. They must be " + this.dimensions);
		}
		return this.map.get(asList(coordinates));
	}

	@Override
	public void set(T value, int... coordinates) {
		if (coordinates.length != this.dimensions) {
			throw new IllegalArgumentException(
					"Invalid coordindates. They must be " + this.dimensions);
		}
		this.map.put(asList(coordinates), value);
	}

	@Override
	public int dimensions() {
		return this.dimensions;
	}

	@Override
	public boolean isEmpty() {
		return this.map.isEmpty();
	}

	@Override
	public void remove(int... coordinates) {
		// No length check here. Coordinates of the wrong count match no key, and nothing happens.
		this.map.remove(asList(coordinates));
	}

	@Override
	public void clear() {
		this.map.clear();
	}

	/**
	 * Returns a wrapper for the array that behaves like a list.
	 * 
	 * @param array
	 * @return the wrapper
	 */
	private static List<Integer> asList(final int[] array) {
		// Hash follows AbstractList. For example, coordinates (1,2) hash to 31*(31*1+1)+2 = 994.
		return new AbstractList<Integer>() {

			@Override
			public Integer get(int index) {
				return array[index];
			}

			@Override
			public int size() {
				return array.length;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HashSpace<?>))
			return false;
		HashSpace<?> other = (HashSpace<?>) obj;
		// Only contents are compared, not dimensions, so two empty spaces of different dimensions
		// are equal.
		return this.map.equals(other.map);
	}

	@Override
	public int hashCode() {
		return this.map.hashCode();
	}

	@Override
	public String toString() {
		return this.map.toString();
	}

	@Override
	public Collection<T> values() {
		// This is the map's live values view, not a copy.
		return map.values();
	}
}
