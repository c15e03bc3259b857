/*
 * Subtraction node: getValue subtracts the right value from the left one, and encodeInZ3 builds a
 * Z3 difference of the two encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public final class ALESubtract extends ALEComposite {

	public ALESubtract(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected final int calculate(int valueLeft, int valueRight) {
		// Operand order matters: with left 5 and right 8 the result is -3. Integer.MIN_VALUE - 1
		// wraps to Integer.MAX_VALUE.
		return valueLeft - valueRight;
	}

	@Override
	protected String operatorString() {
		return "-";
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		return (IntExpr) ctx.mkSub(aeLeft.encodeInZ3(ctx),
				aeRight.encodeInZ3(ctx));
	}

}
