/*
 * Supplies a no-op visit method for every PlcOperand kind, so operand visitors can extend it and
 * override only the kinds they handle. It does not descend into nested operands; any recursion
 * into sub-expressions has to be written by a subclass, as the depth-first visitor in the same
 * package does.
 */
package arcade.staticanalyzer.plc.core;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;

/**
 * Holds no fields, so one instance can be reused on any number of operands.
 */
public class PlcCompactOperandVisitor implements PlcOperandVisitor {
    @Override
    public void visit(PlcOperand.Void operand) {

    }

    @Override
    public void visit(PlcOperand.Namespace operand) {

    }

    @Override
    public void visit(PlcOperand.Label operand) {

    }

    @Override
    public void visit(PlcOperand.Int operand) {

    }

    @Override
    public void visit(PlcOperand.AbstractValueOp operand) {

    }

    @Override
    public void visit(PlcOperand.StringOp operand) {

    }

    @Override
    public void visit(PlcOperand.Real operand) {

    }

    @Override
    public void visit(PlcOperand.Structured operand) {

    }

    @Override
    public void visit(PlcOperand.Struct operand) {

    }

    @Override
    public void visit(PlcOperand.FunctionBlock operand) {

    }

    @Override
    public void visit(PlcOperand.Array operand) {

    }

    @Override
    public void visit(PlcOperand.VarRef operand) {

    }

    @Override
    public void visit(PlcOperand.NegatedVar operand) {

    }

    @Override
    public void visit(PlcOperand.Reference operand) {

    }

    /**
     * Unary and binary expressions are ignored here too. A subclass that overrides only leaf kinds
     * will therefore never see leaves nested inside expressions unless it also overrides these.
     */
    @Override
    public void visit(PlcOperand.Expression1 operand) {

    }

    @Override
    public void visit(PlcOperand.Expression2 operand) {

    }

    @Override
    public void visit(PlcOperand.IntCast intCast) {

    }

    @Override
    public void visit(PlcOperand.RefAddr refAddr) {

    }

    @Override
    public void visit(PlcOperand.Nullptr nullptr) {

    }
}
