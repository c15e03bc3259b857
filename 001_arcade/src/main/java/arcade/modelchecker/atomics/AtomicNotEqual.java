/*
 * Not-equal atomic: compare tests concrete int values with !=, operatorString gives the symbol
 * text, and encodeInZ3 states inequality over both operands' Z3 encodings.
 */
package arcade.modelchecker.atomics;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

/**
 * The Not Equal atomic
 */
public final class AtomicNotEqual extends AtomicCompare {

    public AtomicNotEqual(int formulaElementID, ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
        super(formulaElementID, aeLeft, aeRight);
    }

    @Override
    protected final boolean compare(int leftValue, int rightValue) {
        // For example, compare(4, 5) is true and compare(4, 4) is false.
        return leftValue != rightValue;
    }

    @Override
    protected String operatorString() {
        return "!=";
    }

    @Override
    public BoolExpr encodeInZ3(Context context) {
        // Inequality is written as the negation of a Z3 equality between the two operand
        // encodings.
        return context.mkNot(context.mkEq(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context)));
    }
}
