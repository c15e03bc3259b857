package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.invariants;

import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;

/**
 * Signals an operand that the invariant transformation cannot handle.
 */
public class UnsupportedOperandException extends ErrorLocException {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new unsupported operand exception.
	 *
	 * @param message
	 *            the message
	 */
	public UnsupportedOperandException(String message) {
		super(message);
	}

}
