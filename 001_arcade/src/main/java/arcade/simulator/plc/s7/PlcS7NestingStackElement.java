/*
 * Snapshot of the RLO, OR and FC status bits plus the operation that opened a nesting level. The
 * constructor copies the operand references out of a status word, so later reassignment of that
 * word's fields leaves the saved element unchanged.
 */
package arcade.simulator.plc.s7;

import arcade.simulator.plc.PlcOperand;

public class PlcS7NestingStackElement {
	// elements of the OR stack
	private PlcOperand or;
	private PlcOperand rlo;
	private PlcOperand fc;
	private PlcS7Operation operation; // operation used

	public PlcS7NestingStackElement(PlcS7StatusWord stw,
			PlcS7Operation operation) {

		// Only the six *_NO operations are accepted, and this is checked only when assertions are
		// enabled.
		assert (operation == PlcS7Operation.A_NO
				|| operation == PlcS7Operation.AN_NO
				|| operation == PlcS7Operation.O_NO
				|| operation == PlcS7Operation.ON_NO
				|| operation == PlcS7Operation.X_NO || operation == PlcS7Operation.XN_NO);

		this.rlo = stw.rlo;
		this.or = stw.or;
		this.fc = stw.fc;
		this.operation = operation;

	}

	public PlcOperand getRLO() {
		return rlo;
	}

	public PlcOperand getOR() {
		return or;
	}

	public PlcOperand getFC() {
		return fc;
	}

	// TODO : watco une herreur ?
	public PlcOperand nesting_stack_or_av() {
		return fc;
	}

	public PlcS7Operation getOperation() {
		return operation;
	}

}
