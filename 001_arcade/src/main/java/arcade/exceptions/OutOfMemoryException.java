/*
 * Checked exception prefixed with "Out of Memory: ", always flagged as not meant for the user, and
 * keeping the cause.
 */
package arcade.exceptions;

public class OutOfMemoryException extends BaseException
{

	private static final long serialVersionUID = -6327770938905271932L;

	public OutOfMemoryException(String _message, Throwable _cause)
	{
		super("Out of Memory: " + _message, _cause, false);
	}
}
