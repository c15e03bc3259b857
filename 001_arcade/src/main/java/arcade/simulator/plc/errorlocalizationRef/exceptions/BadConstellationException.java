package arcade.simulator.plc.errorlocalizationRef.exceptions;

/**
 * An exception indicating a bad constellation during error localization.
 */
public class BadConstellationException extends ErrorLocException {
	
	
	/**
	 * Raised when error localization meets a combination of states or inputs it cannot process.
	 */
	private static final long serialVersionUID = 4074519629775531211L;
	
	/**
	 * Constructor of the bad constellation exception.
	 *
	 * @param message
	 *            an explanation message.
	 */
	public BadConstellationException(String message) {
		super(message);
	}
	
}
