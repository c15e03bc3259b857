/*
 * Carries parser failures as unchecked errors, passing the message and optional cause straight to
 * the base error.
 */
package arcade.errors;

public class ParserError extends BaseError
{
	private static final long serialVersionUID = 7129214904422835794L;

	public ParserError(String _message)
	{
		super(_message);
	}
	
	public ParserError(String _message, Throwable _cause)
	{
		super(_message, _cause);
	}
}
