/*
 * Right-shift node: getValue shifts the left value right by the right value, and toString prints
 * the operands joined by ">>". Unlike the other operator nodes, neither the class nor calculate is
 * final.
 */
package arcade.modelchecker.atomics;

import arcade.errors.NotImplementedError;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public class ALERightShift extends ALEComposite {

	public ALERightShift(ArithmeticLogicExpression aeLeft,ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected int calculate(int valueLeft, int valueRight) {
		// The >> operator keeps the sign, so -8 >> 1 is -4. Only the low five bits of the count
		// apply, so 8 >> 33 equals 8 >> 1, which is 4.
		return valueLeft >> valueRight;
	}

	@Override
	protected String operatorString() {
		return ">>"; //$NON-NLS-1$
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		throw new NotImplementedError("Boolean operations currently not supported!");
	}

}
