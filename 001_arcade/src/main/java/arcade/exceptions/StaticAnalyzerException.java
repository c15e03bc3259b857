/*
 * Unchecked static-analyzer exception on the runtime base exception, holding a message and an
 * optional cause; nothing is printed until display is called.
 */
package arcade.exceptions;

public class StaticAnalyzerException extends BaseRuntimeException
{
	private static final long serialVersionUID = -8664250330836191173L;

	public StaticAnalyzerException(String _message)
	{
		super(_message, null);
	}
	
	public StaticAnalyzerException(String _message, Throwable _cause)
	{
		super(_message, _cause);
	}
}
