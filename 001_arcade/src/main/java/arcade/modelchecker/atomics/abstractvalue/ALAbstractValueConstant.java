/*
 * Wraps a fixed integer as a leaf of an abstract-value expression, turning it into a value of a
 * caller-given abstraction domain, a PLC integer operand, or a Z3 integer literal.
 */
package arcade.modelchecker.atomics.abstractvalue;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public class ALAbstractValueConstant implements ALAbstractValueExpression {
	private long value;

	public ALAbstractValueConstant(long value) {
		this.value = value;
	}

	public AbstractValue getAbstractValue(AbstractValue domain) {
		return domain.fromLong(value);
	}

	@Override
	public String toString() {
		return "" + value;
	}

	/**
	 * Throws unconditionally, so callers must evaluate constants through getAbstractValue instead.
	 */
	@Override
	public int getValue() {
		throw new AssertionError();
	}

	@Override
	public PlcOperand toOperand() {
		return new PlcOperand.Int(value);
	}

	@Override
	public IntExpr encodeInZ3(Context context) {
		return context.mkInt(value);
	}
}
