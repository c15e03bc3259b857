/*
 * Scans an operand expression and records whether a dereference, an address-of pointer operand or
 * a null pointer literal occurs anywhere in the unary, binary or cast tree walked by the
 * depth-first parent.
 */
package arcade.staticanalyzer.plc.core;

import arcade.simulator.plc.PlcOperand;

public class PlcPointerInExpressionChecker extends PlcDFSOperandVisitor {
    private boolean containsReference = false;
    private boolean containsRefAddr = false;
    private boolean containsNullPtr = false;

    /**
     * The flags only ever turn true while visiting, so call this before reusing one checker on
     * another expression.
     */
    public void reset() {
        containsRefAddr = false;
        containsReference = false;
        containsNullPtr = false;
    }

    public boolean containsReferences() {
        return containsReference;
    }

    public boolean containsRefAddr() {
        return containsRefAddr;
    }

    public boolean containsNullPtr() {
        return containsNullPtr;
    }

    @Override
    public void visit(PlcOperand.Reference operand) {
        containsReference = true;
    }

    @Override
    public void visit(PlcOperand.RefAddr refAddr) {
        containsRefAddr = true;
    }

    @Override
    public void visit(PlcOperand.Nullptr nullptr) {
        containsNullPtr = true;
    }
}
