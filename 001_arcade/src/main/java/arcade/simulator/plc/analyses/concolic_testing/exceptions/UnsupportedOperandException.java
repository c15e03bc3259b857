/*
 * Checked exception that carries the operand it could not handle; the operand's string form
 * becomes the message returned by toString.
 */
package arcade.simulator.plc.analyses.concolic_testing.exceptions;

import arcade.simulator.plc.PlcOperand;

public class UnsupportedOperandException extends ConcolicTestingException {
	private static final long serialVersionUID = 6207688712731964379L;

	/** Operand that is not supported */
	public PlcOperand op;
	
	public UnsupportedOperandException(PlcOperand operand) {
		super(operand.toString());
		op = operand;
	}
}
