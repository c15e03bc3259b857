/*
 * Marks code paths that must never run; every constructor uses the fixed internal-error text, and
 * the string variant appends the reason after " Cause: ".
 */
package arcade.errors;

public class ShouldNotBeReachableError extends SimulatorError
{
	private static final long serialVersionUID = 3403479458310435519L;
	private static final String MESSAGE = "INTERNAL ERROR! THIS SHOULD NOT BE REACHABLE!";

	public ShouldNotBeReachableError()
	{
		super(MESSAGE);
	}
	
	public ShouldNotBeReachableError(Throwable _cause)
	{
		super(MESSAGE, _cause);
	}
	
	public ShouldNotBeReachableError(String _why)
	{
		super(MESSAGE + " Cause: " + _why);
	}
}
