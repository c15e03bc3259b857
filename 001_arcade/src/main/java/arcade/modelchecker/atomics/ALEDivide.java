/*
 * Integer division node: getValue divides the left value by the right one, and encodeInZ3 builds a
 * Z3 division of the two encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public final class ALEDivide extends ALEComposite {

	public ALEDivide(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(aeLeft, aeRight);
	}

	@Override
	protected final int calculate(int valueLeft, int valueRight) {
		// Java truncates toward zero, so -7 / 2 gives -3. A right value of 0 throws
		// ArithmeticException.
		return valueLeft / valueRight;
	}

	@Override
	protected String operatorString() {
		return "/";
	}

	@Override
	public IntExpr encodeInZ3(Context ctx) {
		return (IntExpr) ctx.mkDiv(aeLeft.encodeInZ3(ctx),
				aeRight.encodeInZ3(ctx));
	}

}
