/*
 * Unchecked counterpart of the checked base exception: it holds a message and a cause, and prints
 * itself through the message service only when display is called.
 */
package arcade.exceptions;

import arcade.core.MessageService;

public class BaseRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 3355153727181395362L;

	public BaseRuntimeException(String _msg, Throwable _cause)
	{
		super(_msg, _cause);
	}

	public BaseRuntimeException(String _msg)
	{
		this(_msg, null);
	}

	public void display()
	{
		MessageService.printThrowable(this);
	}
}
