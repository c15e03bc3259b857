/*
 * Bitwise AND node: getValue combines the operands' current values bit by bit, and toString prints
 * the pair joined by "&".
 */
package arcade.modelchecker.atomics;

import arcade.errors.NotImplementedError;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public final class ALEAnd extends ALEComposite {

	public ALEAnd(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected final int calculate(int valueLeft, int valueRight) {
		// Example: 12 & 10 is 8, since 1100 & 1010 = 1000.
		return valueLeft & valueRight;
	}

	@Override
	protected String operatorString() {
		return "&";
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		throw new NotImplementedError("Boolean operations currently not supported!");
	}

}
