/*
 * Unchecked static-analyzer exception built on the runtime base exception, so it is not printed at
 * construction, unlike errors that extend BaseError.
 */
package arcade.errors;

import arcade.exceptions.BaseRuntimeException;

public class StaticAnalyzerException extends BaseRuntimeException
{

	private static final long serialVersionUID = -2722236784231289958L;

	public StaticAnalyzerException(String _msg)
	{
		this(_msg, null);
	}

	public StaticAnalyzerException(String _msg, Throwable _cause)
	{
		super(_msg, _cause);
	}

}
