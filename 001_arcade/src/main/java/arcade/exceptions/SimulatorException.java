/*
 * Unchecked simulator exception that is also a Problem with error severity and the simulator type,
 * and that can be serialized into a byte array. save writes the message as UTF-8 followed by the
 * source position; fromByteArray reads them back in the same order and builds a new exception,
 * because restore cannot set the position on an existing one. getStorageByteCount sums the sizes
 * of the same two parts.
 */
package arcade.exceptions;

import arcade.core.Problem;
import arcade.core.ProblemSeverity;
import arcade.core.ProblemType;
import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.Saveable;
import arcade.util.ArrayUtil;
import arcade.util.Pair;
import arcade.util.SourcePosition;
import arcade.util.VariablesPair;

import java.io.UnsupportedEncodingException;

public class SimulatorException extends BaseRuntimeException implements Problem, Saveable
{
	private static final long serialVersionUID = -2082836760743365928L;

	private SourcePosition sourcePosition;

	public SimulatorException(String _message)
	{
		this(_message, null, null);
	}

	public SimulatorException(String _message, SourcePosition _sourcePosition)
	{
		this(_message, _sourcePosition, null);
	}

	public SimulatorException(String _message, SourcePosition _sourcePosition, Throwable _cause)
	{
		super(_message, _cause);

		sourcePosition = _sourcePosition;
	}

	public SourcePosition getSourcePosition()
	{
		return sourcePosition;
	}

	public boolean isSourcePositionNull()
	{
		if(sourcePosition == null)
			return true;
		return false;
	}

	@Override
	public ProblemSeverity getSeverity()
	{
		return ProblemSeverity.ERROR;
	}

	@Override
	public ProblemType getType()
	{
		return ProblemType.SIMULATOR;
	}

	@Override
	public int getStorageByteCount()
	{
		try
		{
			// Dereferences the source position, so an exception created without one cannot be
			// sized or saved.
			return ArrayUtil.savedStringLength(getMessage(), "UTF-8") + getSourcePosition().getStorageByteCount();
		}
		catch(UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new ShouldNotBeReachableError(e);
		}
	}

	@Override
	/**
	 * this method can not be called, as the sourcePosition has to be set in the fromByteArray method.
	 */
	public int restore(byte[] array, int index)
	{
		throw new ShouldNotBeReachableError("this method can not be called. use fromByteArray instead.");
	}

	/**
	 * Returns the rebuilt exception paired with the index just past the data read, so the caller
	 * can continue decoding from there.
	 */
	public static Pair<SimulatorException, Integer> fromByteArray(byte[] array, int index)
	{
		try
		{
			Pair<String, Integer> messageAndIndex = ArrayUtil.readStringFromByteArray(array, index, "UTF-8");
			String message = messageAndIndex.left();
			index = messageAndIndex.right();

			// The position starts without a descriptor and is filled from the array by restore.
			SourcePosition sp = new SourcePosition(null);
			index = sp.restore(array, index);

			return new VariablesPair<SimulatorException, Integer>(new SimulatorException(message, sp), Integer.valueOf(index));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new ShouldNotBeReachableError(e);
		}
	}

	@Override
	public int save(byte[] array, int index)
	{
		try
		{
			index = ArrayUtil.writeStringToByteArray(getMessage(), array, index, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new ShouldNotBeReachableError(e);
		}
		index = getSourcePosition().save(array, index);
		// Caps the returned index at the array length.
		return Math.min(array.length, index);
	}

}
