package arcade.simulator.plc.analyses.concolic_testing.simulator;

import arcade.simulator.plc.analyses.concolic_testing.states.ConcolicContext;
import arcade.simulator.plc.analyses.concolic_testing.states.ContextStorage;

import java.util.List;

/**
 * Heuristic that picks the pending context at the head of the list and removes it; the storage is
 * not used.
 */
public class PickLastElement implements BranchElectionHeuristic {

	@Override
	public ConcolicContext pickNext(List<ConcolicContext> contexts) {
		// Removes and returns index 0; an empty list throws IndexOutOfBoundsException.
		return contexts.remove(0);
	}

	@Override
	public void setSpace(ContextStorage contextSpace) {
		// Do nothing
		
	}
	

}
