/*
 * Greater-than atomic: compare tests two concrete int values with >, operatorString gives the
 * symbol text, and encodeInZ3 builds the same relation over the operands' Z3 encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

/**
 * The Greater atomic
 */
public final class AtomicGreater extends AtomicCompare {

    public AtomicGreater(int formulaElementID, ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
        super(formulaElementID, aeLeft, aeRight);
    }

    @Override
    protected final boolean compare(int leftValue, int rightValue) {
        // For example, compare(5, 3) is true and compare(3, 3) is false.
        return leftValue > rightValue;
    }

    @Override
    protected String operatorString() {
        return ">";
    }

    @Override
    public BoolExpr encodeInZ3(Context context) {
        // Both operands encode in the same context, which Z3 needs for mkGt.
        return context.mkGt(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
    }
}
