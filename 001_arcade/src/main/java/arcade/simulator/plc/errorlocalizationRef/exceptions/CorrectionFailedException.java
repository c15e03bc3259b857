/*
 * Error-localization exception whose reported message is always the fixed text "Correction
 * Failed", whatever the constructor receives.
 */
package arcade.simulator.plc.errorlocalizationRef.exceptions;

public class CorrectionFailedException extends ErrorLocException {

	private static final long serialVersionUID = 8625529630851327858L;

	public CorrectionFailedException(String message) {
		super("Correction Failed");
	}

}
