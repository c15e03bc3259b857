/*
 * Strategy for choosing which pending concolic context to explore next, given optionally the
 * context storage it draws from.
 */
package arcade.simulator.plc.analyses.concolic_testing.simulator;

import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;
import arcade.simulator.plc.analyses.concolic_testing.states.ContextStorage;

import java.util.List;

public interface BranchElectionHeuristic {
	/**
	 * Implementations may remove the chosen context from the list, as the one shown here does.
	 */
	public ConcolicContext pickNext(List<ConcolicContext> contexts);
	void setSpace(ContextStorage contextSpace);
}
