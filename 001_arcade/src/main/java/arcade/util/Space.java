package arcade.util;

import java.util.Collection;

/**
 * A data structure that represents a space of data.
 * 
 * 
 * 
 * @param <T>
 *            Datatype of the space
 */
public interface Space<T> {

	/**
	 * Get the object in the space at the location given by a set of N points in
	 * N dimensions.
	 * 
	 * @param point
	 *            A set of N points
	 * @return the data object at the N-dimensional point in the space
	 */
	T get(int... point);

	/**
	 * Set an object in the space at the location given by a set of N points in
	 * N dimensions.
	 * 
	 * @param data
	 *            The object to set at the position
	 * @param point
	 *            the N-dimensional point of the space that should point to the
	 *            object
	 */
	void set(T data, int... point);

	/**
	 * Return the number of dimensions of the space.
	 * 
	 * @return the number of dimensions of the space.
	 */
	int dimensions();
	
	/**
	 * Removes all of the elements from this map.
	 */
	void clear();
	
	/**
	 * Returns <tt>true</tt> if this map contains no key-value mappings.
	 *
	 * @return <tt>true</tt> if this map contains no key-value mappings
	 */
	boolean isEmpty();

	/**
	 * Removes the mapping for the object at a certain locations.
	 *
	 * @param locations
	 *          location of the mapping that should be removed.
	 */
	void remove(int ... locations);

	/**
	 * Compares the specified object with this map for equality.  Returns
	 * <tt>true</tt> if the given object is also a map and the two maps
	 * represent the same mappings.  More formally, two maps <tt>m1</tt> and
	 * <tt>m2</tt> represent the same mappings if
	 * <tt>m1.entrySet().equals(m2.entrySet())</tt>.  This ensures that the
	 * <tt>equals</tt> method works properly across different implementations
	 * of the <tt>Map</tt> interface.
	 *
	 * @param o object to be compared for equality with this map
	 * @return <tt>true</tt> if the specified object is equal to this map
	 */
	@Override
	boolean equals(Object o);

	/**
	 * Returns the hash code value for this map.  The hash code of a map is
	 * defined to be the sum of the hash codes of each entry in the map's
	 * <tt>entrySet()</tt> view.  This ensures that <tt>m1.equals(m2)</tt>
	 * implies that <tt>m1.hashCode()==m2.hashCode()</tt> for any two maps
	 * <tt>m1</tt> and <tt>m2</tt>, as required by the general contract of
	 * {@link Object#hashCode}.
	 *
	 * @return the hash code value for this map
	 * @see Map.Entry#hashCode()
	 * @see Object#equals(Object)
	 * @see #equals(Object)
	 */
	@Override
	int hashCode();
	
	/**
	 * Returns a {@link Collection} view of the values contained in this map.
	 *
	 */
	Collection<T> values();
}
