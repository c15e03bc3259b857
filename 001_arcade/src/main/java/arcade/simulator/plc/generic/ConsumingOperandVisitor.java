/*
 * Wraps a callback around the inherited depth-first operand walk. For each expression,
 * integer-cast, variable-reference and negated-variable node, the callback receives the node
 * before the superclass visit descends into its children, which yields a pre-order stream of
 * operands.
 */
package arcade.simulator.plc.generic;

import arcade.simulator.plc.PlcOperand;
import arcade.staticanalyzer.plc.core.PlcDFSOperandVisitor;

import java.util.function.Consumer;

class ConsumingOperandVisitor extends PlcDFSOperandVisitor {

    final PlcGenericHardware hardware;

    /**
     * Raw consumer, so any operand node can be passed to it without a type check.
     */
    private final Consumer action;

    ConsumingOperandVisitor(PlcGenericHardware hardware, Consumer action) {
        this.hardware = hardware;
        this.action = action;
    }

    @Override
    public void visit(PlcOperand.Expression1 operand) {
        action.accept(operand);
        super.visit(operand);
    }

    @Override
    public void visit(PlcOperand.Expression2 operand) {
        action.accept(operand);
        super.visit(operand);
    }

    @Override
    public void visit(PlcOperand.IntCast intCast) {
        action.accept(intCast);
        super.visit(intCast);
    }

    @Override
    public void visit(PlcOperand.VarRef operand) {
        action.accept(operand);
        super.visit(operand);
    }

    @Override
    public void visit(PlcOperand.NegatedVar operand) {
        action.accept(operand);
        super.visit(operand);
    }
}
