/*
 * Base class for checkers that inspect a single edge of the analysis graph against the abstraction
 * state valid there. checkEdge ignores edges without an instruction and dispatches on the
 * instruction's runtime class to the matching checkInstruction overload. Every overload is empty
 * by default, so a subclass overrides only the instruction kinds it cares about. Problems are
 * appended to the list the caller supplies.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;

import java.util.List;

public abstract class LocalPropertyChecker {
	/**
	 * Instruction classes not named in the chain below are silently ignored, so a new instruction
	 * kind needs its own branch and hook here before any checker can see it.
	 */
	public void checkEdge(final AbstractionState r, final SAEdge e, final List<Problem> problems) {
		if (!e.hasInstruction()) {
			return;
		}
		final PlcIRInstruction instr = e.getInstruction();
		
		// Only the first matching test runs, so if one instruction class ever extends another, the
		// subclass test must come earlier in the chain.
		if (instr instanceof PlcIRInstruction.Assign) {
			checkInstruction(r, e, problems, (PlcIRInstruction.Assign) instr);
		} else if (instr instanceof PlcIRInstruction.ArrayIndex) {
			checkInstruction(r, e, problems, (PlcIRInstruction.ArrayIndex) instr);
		} else if (instr instanceof PlcIRInstruction.Alias) {
			checkInstruction(r, e, problems, (PlcIRInstruction.Alias) instr);
		} else if (instr instanceof PlcIRInstruction.AssignTop) {
			checkInstruction(r, e, problems, (PlcIRInstruction.AssignTop) instr);
		} else if (instr instanceof PlcIRInstruction.BranchUnless) {
			checkInstruction(r, e, problems, (PlcIRInstruction.BranchUnless) instr);
		} else if (instr instanceof PlcIRInstruction.BranchUnlessOrBooleanAbstraction) {
			checkInstruction(r, e, problems, (PlcIRInstruction.BranchUnlessOrBooleanAbstraction) instr);
		} else if (instr instanceof PlcIRInstruction.Call) {
			checkInstruction(r, e, problems, (PlcIRInstruction.Call) instr);
		} else if (instr instanceof PlcIRInstruction.CallSummary) {
			checkInstruction(r, e, problems, (PlcIRInstruction.CallSummary) instr);
		} else if (instr instanceof PlcIRInstruction.Jump) {
			checkInstruction(r, e, problems, (PlcIRInstruction.Jump) instr);
		} else if (instr instanceof PlcIRInstruction.Member) {
			checkInstruction(r, e, problems, (PlcIRInstruction.Member) instr);
		} else if (instr instanceof PlcIRInstruction.Return) {
			checkInstruction(r, e, problems, (PlcIRInstruction.Return) instr);
		} 
	}
	
	/**
	 * Human-readable label for the property a subclass checks, for example "Divide By Zero".
	 */
	public abstract String getPropertyName();

	/**
	 * Each default hook does nothing, so an edge whose instruction kind is not overridden
	 * contributes no problems.
	 */
	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.AssignTop instr) {
		// do nothing
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Alias instr) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.ArrayIndex instr) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Assign instruction) {
	}
	
	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.BranchUnless instruction) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.BranchUnlessOrBooleanAbstraction instruction) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Call instruction) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems,
			final PlcIRInstruction.CallSummary instruction) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Jump instr) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Member instr) {
	}

	protected void checkInstruction(final AbstractionState r, final SAEdge e, final List<Problem> problems, 
			final PlcIRInstruction.Return instr) {
	}
}
