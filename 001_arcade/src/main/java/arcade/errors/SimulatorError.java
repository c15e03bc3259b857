/*
 * Unchecked error for simulator failures, built from a message and an optional cause.
 */
package arcade.errors;

public class SimulatorError extends BaseError
{
	private static final long serialVersionUID = 7302985580451925667L;

	public SimulatorError(String _message)
	{
		super(_message);
	}

	public SimulatorError(String _message, Throwable _cause)
	{
		super(_message, _cause);
	}
	
	/**
	 * Builds a range message; for example, position "3", value 9 and bounds 0 and 7 give "in
	 * instruction 3: 9, should be: 0 - 7."
	 */
	protected static final String createParam(String _position, int _val, int _min, int _max)
	{
		return "in instruction " + _position + ": " + _val + ", should be: " + _min + " - " + _max + ".";
	}
}
