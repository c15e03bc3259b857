/*
 * Equality atom: the inherited getEvaluation reads both expression values and passes them to
 * compare, while encodeInZ3 builds a Z3 equality of the two encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

public final class AtomicEqual extends AtomicCompare {

	public AtomicEqual(int formulaElementID, ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		super(formulaElementID, aeLeft, aeRight);
	}

	@Override
	protected final boolean compare(int valueLeft, int valueRight) {
		// With left 4 and right 4 this returns true, which getEvaluation turns into Ternary.TRUE.
		return valueLeft == valueRight ? true : false;
	}

	@Override
	protected String operatorString() {
		return "=";
	}

	@Override
	public BoolExpr encodeInZ3(Context ctx) {
		return ctx.mkEq(aeLeft.encodeInZ3(ctx), aeRight.encodeInZ3(ctx));
	}

}
