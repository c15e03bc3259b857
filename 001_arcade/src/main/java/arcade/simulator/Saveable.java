package arcade.simulator;

/**
 * save and restore must each move exactly getStorageByteCount bytes, so that several objects can
 * share one array laid out back to back.
 */
public interface Saveable
{
	/**
	 * @return the number of bytes this object needs to save its data to.
	 */
	public int getStorageByteCount();
	/**
	 * @return the next index after the data belonging to this object. This is
	 *         calculated from index by adding this object's storage size.
	 */
	public int restore(byte[] arr, int index);
	/**
	 * @return the next index after the data belonging to this object. This is
	 *         calculated from index by adding this object's storage size.
	 */
	public int save(byte[] arr, int index);
}
