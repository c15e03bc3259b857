/*
 * Bitwise XOR node: getValue keeps the bits set in exactly one of the operand values, and toString
 * prints the pair joined by "^".
 */
package arcade.modelchecker.atomics;

import arcade.errors.NotImplementedError;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public final class ALEXor extends ALEComposite {

	public ALEXor(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected final int calculate(int valueLeft, int valueRight) {
		// Example: 12 ^ 10 is 6, since 1100 ^ 1010 = 0110.
		return valueLeft ^ valueRight;
	}

	@Override
	protected String operatorString() {
		return "^";
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		throw new NotImplementedError("Boolean operations currently not supported!");
	}

}
