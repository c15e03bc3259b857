package arcade.errors;

import arcade.core.MessageService;

/**
 * The base class for arcade specific errors. All errors in arcade should extend this class or one of its sub classes.
 */

public class BaseError extends RuntimeException
{
	private static final long serialVersionUID = 6289794044888096476L;

	public BaseError(String message)
	{
		// Same as passing a null cause.
		this(message, null);
	}

	/**
	 * Calls the super constructor of RuntimeException and prints the throwable via the MessageService.
	 * 
	 * @param message This message should contain all necessary information to fix the error. Ideally it should describe the conditions that will result in this error and the actions to be taken to fix it.
	 * @param cause An underlying error, or {@code null} if inapplicable.
	 * 
	 * @see java.lang.RuntimeException#RuntimeException(String, Throwable)
	 */
	public BaseError(String message, Throwable cause)
	{
		super(message, cause);
		// Every construction prints through MessageService, even if never thrown. This runs before
		// any subclass constructor body, so subclass fields are still unset here.
		MessageService.printThrowable(this);
	}
}
