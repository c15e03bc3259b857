package arcade.simulator.plc;

import arcade.exceptions.SimulatorException;
import arcade.simulator.Saveable;
import arcade.util.Pair;

/**
 * Stores exceptions that occurred in a CPU.
 * 
 * @see arcade.exceptions.SimulatorException
 */
public class PlcHardwareExceptions implements Saveable
{
	private SimulatorException exception;

	public void setException(SimulatorException exception)
	{
		// At most one exception is held. With assertions enabled, storing a second one without
		// clearing first fails here; clearing with null is always allowed.
		assert exception == null || !hasException();
		
		this.exception = exception;
	}
	
	public SimulatorException getException()
	{
		return this.exception;
	}

	/**
	 * Has any exception occurred yet during an execution of an instruction?
	 * 
	 * @return 'true' if any exceptions occurred, and 'false' otherwise
	 */
	public boolean hasException()
	{
		 if ((this.getException() != null))
			 return true;
		 else
			 return false;
	}

	@Override
	public int getStorageByteCount()
	{
		// One marker byte, plus the exception's own bytes when one is stored.
		if(!hasException())
			return 1;
		else
			return 1 + this.exception.getStorageByteCount();
	}

	@Override
	public int restore(byte[] array, int index)
	{
		// Marker 0 means no exception and 1 means serialized exception data follows. The returned
		// index points just past the consumed bytes.
		if(array[index] == 0) /* no exception stored */
		{
			this.setException(null);
			return index + 1;
		}
		else
		{
			assert(array[index] == 1);
			index++;
			Pair<SimulatorException, Integer> exceptionAndIndex = SimulatorException.fromByteArray(array, index);
			// Assigned directly rather than through setException, so a restore may replace an
			// exception that is already held.
			exception = exceptionAndIndex.left();
			return exceptionAndIndex.right();
		}
	}

	@Override
	public int save(byte[] array, int index)
	{
		if(!hasException())
		{
			array[index++] = 0; /* no exception */
			return Math.min(array.length, index);
		}
		else
		{
			array[index++] = 1; /* exception follows */
			return exception.save(array, index);
		}
	}
}
