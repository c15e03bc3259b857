/*
 * Addition node: getValue adds the two operand values, and encodeInZ3 builds a Z3 sum of the
 * operands' encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public final class ALEAdd extends ALEComposite {

	public ALEAdd(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected final int calculate(int valueLeft, int valueRight) {
		// Java int addition wraps, so Integer.MAX_VALUE + 1 yields Integer.MIN_VALUE.
		return valueLeft + valueRight;
	}

	@Override
	protected String operatorString() {
		return "+";
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		return (IntExpr) ctx.mkAdd(aeLeft.encodeInZ3(ctx),
				aeRight.encodeInZ3(ctx));
	}

}
