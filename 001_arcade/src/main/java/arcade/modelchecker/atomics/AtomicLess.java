/*
 * Less-than atomic: compare tests concrete int values with <, operatorString gives the symbol
 * text, and encodeInZ3 builds the matching Z3 relation over both operands.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

/**
 * The Less atomic
 */
public final class AtomicLess extends AtomicCompare {

    public AtomicLess(int formulaElementID, ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
        super(formulaElementID, aeLeft, aeRight);
    }

    @Override
    protected final boolean compare(int leftValue, int rightValue) {
        // For example, compare(2, 3) is true and compare(3, 3) is false.
        return leftValue < rightValue;
    }

    @Override
    protected String operatorString() {
        return "<";
    }

    @Override
    public BoolExpr encodeInZ3(Context context) {
        return context.mkLt(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
    }
}
