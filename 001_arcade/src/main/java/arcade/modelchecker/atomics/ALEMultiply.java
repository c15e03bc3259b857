/*
 * Multiplication node: getValue multiplies the operand values, and encodeInZ3 builds a Z3 product
 * of their encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public final class ALEMultiply extends ALEComposite {

	public ALEMultiply(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected final int calculate(int valueLeft, int valueRight) {
		// Overflow wraps without warning. For example, 65536 * 65536 yields 0, because the exact
		// product 2^32 has no bits in the low 32.
		return valueLeft * valueRight;
	}

	@Override
	protected String operatorString() {
		return "*";
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		return (IntExpr) ctx.mkMul(aeLeft.encodeInZ3(ctx),
				aeRight.encodeInZ3(ctx));
	}

}
