package arcade.errors;

/**
 * If a problem during model checking occurred, this class will be thrown.
 */
public class ModelCheckingError extends BaseError {

	private static final long serialVersionUID = -4543606623376606414L;

	public ModelCheckingError(String _msg, Throwable _cause) {
		// The text is prefixed with "ModelCheckingError: "; a null _msg appears as "null".
		super(new StringBuilder("ModelCheckingError: ").append(_msg).toString(), _cause);
	}

	public ModelCheckingError(String _msg) {
		super(new StringBuilder("ModelCheckingError: ").append(_msg).toString(), null);
	}

	

}
