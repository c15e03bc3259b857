/*
 * Drives concolic execution of a context on the hardware. Each step restores the hardware from the
 * context's concrete state, lets the visitor execute the next instruction concretely and
 * symbolically, and takes back the updated context. stepUntilBreak repeats this until the context
 * is flagged by a cycle end, a division by zero, or a pending BranchUnless.
 */
package arcade.simulator.plc.analyses.concolic_testing.simulator;

import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;
import arcade.simulator.plc.analyses.concolic_testing.symbolic_encoding.SymbolicSimulator;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRInstruction;

public class ConcreteSymbolicIRSimulator {
	private PlcGenericHardware hardware;
	private ConcreteSymbolicIRInstructionVisitor insVisit;
	
	
	public ConcreteSymbolicIRSimulator(PlcGenericHardware hardware, SymbolicSimulator ss) {
		insVisit = new ConcreteSymbolicIRInstructionVisitor(hardware, ss);
		setHardware(hardware);
		
	}
	
	public ConcolicContext singleStep(ConcolicContext context) {
		if (context.hasNextInstruction()) {
			// The hardware is shared across contexts, so it must be reloaded from this context
			// before the visitor reads or writes operands.
			context.getConcreteState().restoreHardware(hardware);
			insVisit.setContext(context);
			(context.getNextInstruction()).accept(insVisit);
			return insVisit.getNextContext();
		}
		return context;
	
	}
	
	public ConcolicContext stepUntilBreak(ConcolicContext context) {
		context.setBreak(false);
		// A context already positioned on a branch returns at once without running the branch, so
		// callers run the branch with singleStep.
		if (context.getNextInstruction() instanceof PlcIRInstruction.BranchUnless) {
			context.setBreak(true);
			context.setReason(BreakReason.REACHED_BRANCH);
		}
		while(!context.getBreak()) {
			context = singleStep(context);
			if (context.getNextInstruction() instanceof PlcIRInstruction.BranchUnless) {
				context.setBreak(true);
				context.setReason(BreakReason.REACHED_BRANCH);
			}

		}
		return context;
	}

	public void setHardware(PlcGenericHardware hw) {
		this.hardware = hw;
		
	}
	
}
