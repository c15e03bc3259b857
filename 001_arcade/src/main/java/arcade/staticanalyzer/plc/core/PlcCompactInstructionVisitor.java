/*
 * Gives every PlcIRInstruction kind an empty visit method. A subclass or anonymous visitor can
 * then override only the instruction kinds it handles and ignore the rest, as the pointer analysis
 * does with its inline visitors.
 */
package arcade.staticanalyzer.plc.core;

import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;

/**
 * Dispatch goes through instruction.accept(visitor). A kind that is not overridden does nothing,
 * so to add behaviour you override the matching overload.
 */
public class PlcCompactInstructionVisitor implements PlcIRInstructionVisitor {
    @Override
    public void visit(PlcIRInstruction.Assign instr) {

    }

    @Override
    public void visit(PlcIRInstruction.Assume instr) {

    }

    @Override
    public void visit(PlcIRInstruction.Alias instr) {

    }

    @Override
    public void visit(PlcIRInstruction.ArrayIndex instr) {

    }

    @Override
    public void visit(PlcIRInstruction.Member instr) {

    }

    @Override
    public void visit(PlcIRInstruction.Jump instr) {

    }

    @Override
    public void visit(PlcIRInstruction.Return instr) {

    }

    @Override
    public void visit(PlcIRInstruction.Call instr) {

    }

    @Override
    public void visit(PlcIRInstruction.CallIndirect instr) {

    }

    @Override
    public void visit(PlcIRInstruction.CallSummary instr) {

    }

    @Override
    public void visit(PlcIRInstruction.BranchUnless instr) {

    }

    @Override
    public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr) {

    }

    @Override
    public void visit(PlcIRInstruction.AssignTop instr) {

    }

    /**
     * TransferFunction is ignored as well; a visitor that must react to it has to override this
     * overload.
     */
    @Override
    public void visit(PlcIRInstruction.TransferFunction transferFunction) {

    }
}
