/*
 * Subclass of ErrorLocException that passes the caller's message through unchanged.
 */
package arcade.simulator.plc.errorlocalizationRef.exceptions;

public class ComparisonException extends ErrorLocException {

	private static final long serialVersionUID = -2227050117907474530L;

	public ComparisonException(String message) {
		super(message);
	}
}
