package arcade.simulator.plc.il;

import java.util.HashSet;
import java.util.Set;

/**
 * This checker verifies safety properties of the program. Currently, the checker verifies "jump safety" and "type safety" properties.
 *  
 * The "jump safety" verifies that every jump target, after skipping empty instructions, is a load-type instruction (LD, LDN)
 * or another jump.
 *  
 * The "type safety" verifies that the accumulator does not hold incompatible values.
 *
 */
public class PlcILPropertyChecker {

	/**
	 * Assigned during construction by checkTypeSafety, so the getters below never see it unset.
	 */
	private PlcILTypeSafetyChecker typeSafetyChecker;
	
	protected final Set<Integer> unsafeJumpTargets;
	protected final PlcILInstruction[]	programLines;

	/**
	 * Construct an object for checking program properties.
	 * @param programLines the instructions to check
	 */
	public PlcILPropertyChecker(PlcILInstruction[] programLines){
		this.programLines = programLines;
		this.unsafeJumpTargets	= new HashSet<Integer>();

		// Both checks run eagerly here; the public getters only read stored results.
		check();
	}

	/**
	 * @return Return false if some instruction works on an incompatible accumulator.
	 */
	public boolean isTypeSafe() {
		return typeSafetyChecker.isTypeSafe();
	}

	public int getUnsafeTypeAddress() {
		return typeSafetyChecker.getUnsafeTypeAddress();
	}

	public PlcILInstruction getUnsafeTypeInstruction() {
		return typeSafetyChecker.getUnsafeTypeInstruction();
	}

	/**
	 * This function verifies all Jump instructions have targets set to load-type instructions.
	 * @return Return false if a jump has at least one incompatible target.
	 */
	public boolean isJumpSafe() {
		return unsafeJumpTargets.isEmpty();
	}

	/**
	 * @return Unsafe targets to jump.
	 */
	public Set<Integer> getUnsafeJumpTargets() {
		// Returns the live set, not a copy.
		return unsafeJumpTargets;
	}

	private void check() {
		checkJumpSafety();
		checkTypeSafety();
	}

	private void checkTypeSafety() {
		typeSafetyChecker = new PlcILTypeSafetyChecker(programLines);
	}

	private void checkJumpSafety() {

		final PlcILInstructionVisitor visitor = new PlcCompactILInstructionVisitor() {

			@Override
			protected void init() {
				// Use default visitor. 
				unimplementedThrowAssertionError = false;
			}
			
			@Override
			public void visit(PlcILInstruction.Jump instruction) {
				
				final int target = instruction.getOperand().getOffset();
				isSafeTarget(target);
			}

			@Override
			public void visit(PlcILInstruction.JumpConditional instruction) {
				
				final int target = instruction.getOperand().getOffset();
				isSafeTarget(target);
			}

			@Override
			public void visit(PlcILInstruction.JumpConditionalNegative instruction) {

				final int target = instruction.getOperand().getOffset();
				isSafeTarget(target);
			}

			// Walks forward from the target, skipping Empty lines. A Load, LoadNegative or Jump
			// makes the target valid. A target at or beyond the end also passes, since the loop
			// just exits. Failures are recorded under the original target, not the offending line.
			private void isSafeTarget(int target) {

				final int originalTarget = target;

				while (target < PlcILPropertyChecker.this.programLines.length) {

					final PlcILInstruction current = PlcILPropertyChecker.this.programLines[target];

					if (current instanceof PlcILInstruction.Empty) {
						// Skip empty instructions
						++target;
						continue;				
					}
					else if (current instanceof PlcILInstruction.Load || current instanceof PlcILInstruction.LoadNegative || current instanceof PlcILInstruction.Jump) {
						break; // Valid!
					}
					else {
						if (!PlcILPropertyChecker.this.unsafeJumpTargets.contains(originalTarget)) {
							PlcILPropertyChecker.this.unsafeJumpTargets.add(originalTarget);
						}
						return;
					}
				}	
			}
		};

		for (PlcILInstruction instruction : programLines) {
			instruction.accept(visitor);
		}
	}
}
