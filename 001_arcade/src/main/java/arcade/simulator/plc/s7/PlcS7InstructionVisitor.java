/*
 * Lists one visit overload per concrete instruction kind, and each kind's accept calls the one
 * matching its class. StatusBitCheck and JumpList reuse their parent's overload, and a new kind
 * needs an overload here plus a default body in PlcS7CompactInstructionVisitor.
 */
package arcade.simulator.plc.s7;

public interface PlcS7InstructionVisitor {
    
    public void visit(PlcS7Instruction.LoadAndTransferInstruction instruction);
    
    public void visit(PlcS7Instruction.BitLogicInstruction instruction);

    public void visit(PlcS7Instruction.ComparisonInstruction instruction);

    public void visit(PlcS7Instruction.IntegerMathInstruction instruction);
    
    public void visit(PlcS7Instruction.LogicControlInstruction instruction);
    
    public void visit(PlcS7Instruction.WordLogicInstruction instruction);
    
    public void visit(PlcS7Instruction.CounterInstruction instruction);
    
    public void visit(PlcS7Instruction.AccumulatorInstruction instruction);

    public void visit(PlcS7Instruction.ProgramControlInstruction instruction);

}
