package arcade.staticanalyzer.datastructures;

/**
 * Abstract class for a lattice element of a static analysis.
 */
public abstract class Property implements Cloneable {

	/** Resets this property. */
	public abstract void clear();

	/**
	 * Joins another {@link Property} and stores the result in this {@link Property}.
	 * @param other
	 * @return returns true, if this did change, false otherwise. This acts as an abort condition.
	 */
	public abstract boolean combine(Property other);

	/**
	 * Returns true, if this includes the other, false otherwise.
	 * @param other
	 * @return identifies by the returned value, if this does include the other.
	 * */
	public abstract boolean includes(Property other);

	/**
	 * Sets this to be the other.
	 * @param other
	 */
	public void set(Property other) {
		// Clearing first makes this a copy rather than a join. It relies on combine over an empty
		// element taking over all of other.
		this.clear();
		this.combine(other);
	}
}
