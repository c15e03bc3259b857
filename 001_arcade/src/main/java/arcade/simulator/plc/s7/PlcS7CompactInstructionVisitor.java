/*
 * Gives every visit overload of PlcS7InstructionVisitor an empty body, so a subclass overrides
 * only the instruction kinds it handles, as PlcS7ExplicitRLOSaveAnalysis does for bit logic alone.
 * Each default body trips an assertion only when unimplementedThrowAssertionError is true and
 * assertions are enabled with -ea; otherwise it does nothing.
 */
package arcade.simulator.plc.s7;

public abstract class PlcS7CompactInstructionVisitor implements PlcS7InstructionVisitor {

    /**
     * Read by every default visit; left false, unhandled instruction kinds are skipped silently.
     */
    protected boolean unimplementedThrowAssertionError;

    /**
     * init runs here, inside the superclass constructor, so it executes before the subclass's
     * field initializers and constructor body and must not depend on state those set.
     */
    public PlcS7CompactInstructionVisitor() {
        init();
    }

    /**    
     * Don't forget to adjust 'unimplementedThrowAssertionError' if necessary.
     */
    protected abstract void init();

    @Override
    public void visit(PlcS7Instruction.LoadAndTransferInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.BitLogicInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.ComparisonInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.IntegerMathInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.LogicControlInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.WordLogicInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.CounterInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.AccumulatorInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

    @Override
    public void visit(PlcS7Instruction.ProgramControlInstruction instruction) {
        if(unimplementedThrowAssertionError) assert false;
    }

}
