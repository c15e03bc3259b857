/*
 * Walks an operand tree depth-first through unary, binary and integer-cast nodes. It reports every
 * variable reached through a plain or negated variable reference to visitVariable.
 */
package arcade.staticanalyzer.plc.core;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;

public abstract class PlcDFSOperandVisitor extends PlcCompactOperandVisitor {
    /**
     * Hook for subclasses, empty by default. Reference, RefAddr and the other leaf kinds are not
     * routed here and keep the inherited no-op.
     */
    public void visitVariable(PlcVariable var) {}

    @Override
    public void visit(PlcOperand.Expression1 operand) {
        operand.getOperand().accept(this);
    }

    @Override
    public void visit(PlcOperand.Expression2 operand) {
        operand.getLeftOperand().accept(this);
        operand.getRightOperand().accept(this);
    }

    @Override
    public void visit(PlcOperand.IntCast intCast) {
        intCast.getOperand().accept(this);
    }

    @Override
    public void visit(PlcOperand.VarRef operand) {
        visitVariable(operand.getVar());
    }

    @Override
    public void visit(PlcOperand.NegatedVar operand) {
        visitVariable(operand.getVar());
    }
}
