/*
 * Less-or-equal atomic: compare tests concrete int values with <=, operatorString gives the symbol
 * text, and encodeInZ3 states the same relation over both operands' Z3 encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

/**
 * The Less or Equal atomic
 */
public final class AtomicLessOrEqual extends AtomicCompare {

    public AtomicLessOrEqual(int formulaElementID, ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
        super(formulaElementID, aeLeft, aeRight);
    }

    @Override
    protected final boolean compare(int leftValue, int rightValue) {
        // For example, compare(3, 3) is true and compare(4, 3) is false.
        return leftValue <= rightValue;
    }

    @Override
    protected String operatorString() {
        return "<=";
    }

    @Override
    public BoolExpr encodeInZ3(Context context) {
        return context.mkLe(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
    }
}
