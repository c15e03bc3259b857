package arcade.simulator.plc.analyses.concolic_testing.exceptions;

import arcade.simulator.plc.PlcOperand;

/** non reachable type was reached as the type of an operand */
public class BadTypedException extends ConcolicTestingException {
	private static final long serialVersionUID = 6490737605434232774L;
	private PlcOperand op;
	
	public BadTypedException(PlcOperand operand) {
		// The operand's text becomes the message, so a null operand throws NullPointerException
		// here.
		super(operand.toString());
		setOp(operand);
	}

	public PlcOperand getOp() {
		return op;
	}

	public void setOp(PlcOperand op) {
		this.op = op;
	}
	

}
