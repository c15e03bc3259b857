/*
 * Unchecked error for state-space problems, passing the message and optional cause straight to the
 * base error class.
 */
package arcade.errors;

public class StateSpaceError extends BaseError
{
	private static final long serialVersionUID = 5231884821037758172L;

	public StateSpaceError(String _message)
	{
		super(_message);
	}

	public StateSpaceError(String _message, Throwable _cause)
	{
		super(_message, _cause);
	}

}
