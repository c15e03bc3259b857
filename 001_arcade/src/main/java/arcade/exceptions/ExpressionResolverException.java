/*
 * Checked exception whose message is always prefixed with "Parser failed: " and which never
 * carries a cause.
 */
package arcade.exceptions;

public class ExpressionResolverException extends BaseException
{

	private static final long serialVersionUID = -8385863038112578806L;

	public ExpressionResolverException(String _message, boolean forUser)
	{
		super("Parser failed: " + _message, null, forUser);
	}	
}
