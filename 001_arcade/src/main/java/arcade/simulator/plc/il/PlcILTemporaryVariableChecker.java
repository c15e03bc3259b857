package arcade.simulator.plc.il;

import java.util.HashSet;
import java.util.Set;

/**
 * This checker verify if there are the need for temporary variables on the compilation process.
 * 
 * The variables are necessary when an accumulator have to be stored but there are no information
 * that it will be later loaded.
 * 
 */
public class PlcILTemporaryVariableChecker extends PlcCompactILInstructionVisitor {

	private final PlcILInstruction[] program;
	private final Set<PlcILInstruction> temporaryVariableInstruction;
	
	private int instructionIndex = 0;
	
	public PlcILTemporaryVariableChecker(PlcILInstruction[] program) {
		this.program = program;
		this.temporaryVariableInstruction = new HashSet<PlcILInstruction>();
		
		checkForTemporaryVariables();
	}
	
	/**
	 * instructionIndex is a field because genericInstructionHandling reads the current position
	 * from it during accept.
	 */
	private void checkForTemporaryVariables() {
		while (instructionIndex < program.length) {
			program[instructionIndex].accept(this);
			instructionIndex++;
		}
	}
	
	public Set<PlcILInstruction> getTemporaryVariableInstruction() {
		return temporaryVariableInstruction;
	}

	/**
	 * Only store, set, reset and call instructions are examined; all others pass silently.
	 */
	@Override
	protected void init() {
		// Use default visitor. 
		unimplementedThrowAssertionError = false;
	}
	
	@Override
	public void visit(PlcILInstruction.Store instruction) {
		genericInstructionHandling();
	}
	
	@Override
	public void visit(PlcILInstruction.StoreNegative instruction) {
		genericInstructionHandling();
	}
	
	@Override
	public void visit(PlcILInstruction.Reset instruction) {
		genericInstructionHandling();
	}
	
	@Override
	public void visit(PlcILInstruction.Set instruction) {
		genericInstructionHandling();
	}
	
	@Override
	public void visit(PlcILInstruction.Call instruction) {
		genericInstructionHandling();
	}
	
	/**
	 * Marks the current instruction when a later instruction reads the accumulator before any load
	 * replaces it. Empty and Move lines are skipped, and Jumps are followed. seenInts ends the
	 * walk when an offset repeats, and an unlisted instruction type also ends it without marking.
	 */
	private void genericInstructionHandling() {
		// In "ST a; ST b; ADD x" only "ST a" is marked, because "ST b" sees that its predecessor
		// is already marked.
		if (instructionIndex > 0 && temporaryVariableInstruction.contains(program[instructionIndex - 1])) {
			// store was done before. Skip it.
			return;
		}
		
		int i = instructionIndex + 1;
		
		final java.util.Set<Integer> seenInts = new HashSet<Integer>();
		
		while (i < program.length && !seenInts.contains(i)) {
			
			seenInts.add(i);
			
			PlcILInstruction instruction = program[i];
			
			if (instruction instanceof PlcILInstruction.Load || instruction instanceof PlcILInstruction.LoadNegative) {
				return;
			}
			else if (instruction instanceof PlcILInstruction.Jump) {
				i = ((PlcILInstruction.Jump)instruction).getInstructionOffset();
			}
			else if (instruction instanceof PlcILInstruction.Empty || instruction instanceof PlcILInstruction.Move){
				i++;
			}
			else if (instruction instanceof PlcILInstruction.Instruction1 || instruction instanceof PlcILInstruction.Instruction0 || instruction instanceof PlcILInstruction.Call || instruction instanceof PlcILInstruction.FunctionCall || instruction instanceof PlcILInstruction.Not) {
				// the accumulator is used by a following instruction
				temporaryVariableInstruction.add(program[instructionIndex]);
				return; 				
			}
		}
	}
}
