/*
 * Checked base exception that records whether its message is meant for the user; it is printed
 * through the message service only when display is called, not at construction.
 */
package arcade.exceptions;

import arcade.core.MessageService;

public class BaseException extends Exception
{

	private static final long serialVersionUID = 95839436994363075L;
	
	private boolean forUser;

	public BaseException(String _msg, Throwable _cause, boolean forUser)
	{
		super(_msg, _cause);
		
		this.forUser = forUser;
	}

	public BaseException(String _msg, boolean forUser)
	{
		this(_msg, null, forUser);
	}

	public void display()
	{
		MessageService.printThrowable(this);
	}

	public boolean isForUser() {
		return forUser;
	}
}
