/*
 * Error-localization exception whose reported message is always the fixed text "Operation
 * Canceled", whatever the constructor receives.
 */
package arcade.simulator.plc.errorlocalizationRef.exceptions;

public class ErrorLocCanceledException extends ErrorLocException {

	private static final long serialVersionUID = -2908525190595680612L;

	public ErrorLocCanceledException(String message) {
		super("Operation Canceled");
	}
}
