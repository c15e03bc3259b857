/*
 * Base checked exception for concolic testing errors; its toString returns only the given message
 * text.
 */
package arcade.simulator.plc.analyses.concolic_testing.exceptions;

public class ConcolicTestingException extends Exception {
	private static final long serialVersionUID = -9016331861711121735L;
	/**
	 * Kept here rather than passed to the superclass, so getMessage does not return it; only
	 * toString exposes this text.
	 */
	private String message;
	public ConcolicTestingException(String message) {
		this.message = message;
	}
	public String toString() {
		return message;
	}
	
}
