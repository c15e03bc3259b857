/*
 * Declares one visit overload per IR instruction kind, so a pass over simulator instructions
 * dispatches on the concrete type through overloading. The methods cover assignments and
 * assumptions, pointer forming, jumps and returns, direct, indirect and summarized calls,
 * conditional branches and transfer functions.
 */
package arcade.simulator.plc.st;

/**
 * An instruction visitor for the simulator backend
 */
public interface PlcIRInstructionVisitor
{
	void visit(PlcIRInstruction.Assign instr);
	void visit(PlcIRInstruction.AssignTop instr);
	void visit(PlcIRInstruction.Assume instr);

	void visit(PlcIRInstruction.Alias instr);
	void visit(PlcIRInstruction.ArrayIndex instr);
	void visit(PlcIRInstruction.Member instr);

	void visit(PlcIRInstruction.Jump instr);
	void visit(PlcIRInstruction.Return instr);

	void visit(PlcIRInstruction.Call instr);
	void visit(PlcIRInstruction.CallIndirect instr);
	void visit(PlcIRInstruction.CallSummary instr);

	void visit(PlcIRInstruction.BranchUnless instr);
	void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr);

	void visit(PlcIRInstruction.TransferFunction instr);


}
