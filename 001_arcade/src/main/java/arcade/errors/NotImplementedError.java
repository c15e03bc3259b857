/*
 * Signals unfinished behaviour with a fixed message, optionally followed by a colon and the given
 * reason text.
 */
package arcade.errors;

public class NotImplementedError extends BaseError
{
	private static final long serialVersionUID = 1532582063878586416L;
	private static final String MESSAGE = "ERROR DUE TO MISSING IMPLEMENTATION";

	public NotImplementedError()
	{
		super(MESSAGE);
	}
	
	public NotImplementedError(String reason)
	{
		super(MESSAGE + ": " + reason);
	}
}
