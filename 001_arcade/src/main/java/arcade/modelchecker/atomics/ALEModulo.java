/*
 * Remainder node: getValue applies Java's % to the operand values, and encodeInZ3 builds a Z3 mod
 * term.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public final class ALEModulo extends ALEComposite {

	public ALEModulo(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected final int calculate(int valueLeft, int valueRight) {
		// The result takes the sign of the left value, so -7 % 3 gives -1. A right value of 0
		// throws ArithmeticException.
		return valueLeft % valueRight;
	}

	@Override
	protected String operatorString() {
		return "%";
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		return ctx.mkMod(aeLeft.encodeInZ3(ctx),
				aeRight.encodeInZ3(ctx));
	}

}
