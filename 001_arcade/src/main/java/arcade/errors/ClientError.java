package arcade.errors;

/**
 * Error meaning an unexpected or unavailable component, enum or object in a toolbox object or service being used. In standard applications, this error should not appear.
 */
public final class ClientError extends BaseError
{
	private static final long serialVersionUID = 6009127771506016784L;

	public ClientError()
	{
		// Without detail the message ends in "(unknown)".
		this("(unknown)");
	}

	public ClientError(String info)
	{
		// The fixed prefix always precedes the given info.
		super("Unexpected or unavailable component, enum or object: " + info);
	}

}
