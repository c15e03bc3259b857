package arcade.modelchecker.onthefly;

import arcade.simulator.Simulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.State;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Base for extracting a counterexample fragment from an explored state space. Subclasses decide
 * which part to extract, and this class supplies the shared DFS and state-copying helpers.
 */
public abstract class CounterExampleGenerator
{
	/**
	 * Holds the explored model corresponding to the valid or invalid formula, from which the counterexample is extracted.
	 */
	protected StateSpace stateSpace;
	
	public CounterExampleGenerator(StateSpace stateSpace)
	{
		this.stateSpace = stateSpace;
	}
	
	/**
	 * Generates the counterexample fragment (a CounterExampleStateSpace) from the explored model stored by this object and the given sub-formula.
	 * This method should be called right after the model checking algorithm was applied to the explored model (and got "false" as result value).
	 * @param sim the Simulator used to compress/decompress States.
	 * @return A CounterExampleStateSpace object that contains the counterexample fragment of the original explored model.
	 */
	public abstract CounterExampleStateSpace generateCounterexample(Simulator sim);
	
	/**
	 * Deletes "uninteresting" single successor chains from the counterexample,
	 * i.e. chains whose indirect successor leads nowhere.
	 * @param counterExampleStateSpace Counterexample state space to be processed.
	 */
	protected void deleteUninterestingStates(CounterExampleStateSpace counterExampleStateSpace) {
		// If there is no initial state, no counterexample exists; we are done.
		if (counterExampleStateSpace.getInitialStateName() == 0L)
			return;
		
		// States can be reached along several paths and cycles, so each state is expanded only
		// once.
		Set<Long> visitedStates = new HashSet<Long>();
		Stack<Long> work = new Stack<Long>();
		
		work.push(counterExampleStateSpace.getInitialStateName());
		
		while (work.size() > 0) {
			long stateName = work.pop();
			// A state may be pushed more than once before it is popped; add() returning false
			// skips the repeats.
			if (!visitedStates.add(stateName))
				continue;
			
			State state = counterExampleStateSpace.getState(stateName);
			long[] indirectSuccessors = state.getIndirectSuccessors();
			long[] directSuccessors = state.getSuccessors();
			
			// The indirect and direct successor arrays are read in parallel by index, so both must
			// have the same length.
			for (int i=0; i<indirectSuccessors.length; i++) {
				if (!visitedStates.contains(indirectSuccessors[i]))
					work.push(indirectSuccessors[i]);
				
				// Only successors reached indirectly are candidates for removal.
				if (indirectSuccessors[i] != directSuccessors[i]) {
					State succState = counterExampleStateSpace.getState(indirectSuccessors[i]);
					
					// If this state leads nowhere, it may be uninteresting and has to go.
					if (succState.getIndirectSuccessors().length == 0) {
						State directSuccessor = counterExampleStateSpace.getState(directSuccessors[i]);
						// A direct successor that differs from the indirect one starts a chain of
						// single-successor states, which is removed as a whole.
						assert(directSuccessor.getSuccessors().length == 1);
						counterExampleStateSpace.deleteSingleSuccessorChain(directSuccessor);
					}
				}
			}
		}
	}
	
	/**
	 * Given a state name, retrieve the state from the original state space.
	 */
	protected State getState(long name) {
		return stateSpace.getState(name);
	}

	/**
	 * Generate counterexample information for invariant properties.
	 * @param sim Simulator object used to decompress the state data.
	 * @param invariantID Sub-formula ID of which counterexample info should be generated.
	 * @return CounterExampleStateSpace containing the counterexample.
	 */
	protected final CounterExampleStateSpace generateInvariantCounterExample(Simulator sim, int invariantID) {
		CounterExampleStateSpace counterExampleStateSpace = new CounterExampleStateSpace(sim);

		State state = getState(stateSpace.getInitialStateName());

		// The DFS stack holds the frontier, and the queue holds the current search path from the
		// initial state in visit order.
		Stack<StateAndNumber> dFSStack = new Stack<StateAndNumber>();
		ArrayDeque<StateAndNumber> counterExampleQueue = new ArrayDeque<StateAndNumber>();
		Set<Long> visitedStates = new HashSet<Long>();

		dFSStack.push(new StateAndNumber(state, 0));
		visitedStates.add(state.getName());
		boolean ready = false;

		while (dFSStack.size() != 0 && !ready) {
			// Get next state and corresponding successor number from the DFS stack.
			StateAndNumber sn = dFSStack.peek();
			state = sn.state;
			counterExampleQueue.add(sn);

			// A state where the invariant is false ends the search, and the queue is then a path
			// from the initial state to it.
			if (!state.getSubformulaStatus(invariantID).isFalse()) {
				boolean backtrack = true;
				long[] successors = state.getSuccessors();
				for (int i=0; i<successors.length; i++) {
					// States are marked visited when pushed, so no state is ever on the stack
					// twice.
					if (visitedStates.contains(successors[i]))
						continue;

					dFSStack.push(new StateAndNumber(getState(successors[i]), i));
					visitedStates.add(successors[i]);
					backtrack = false;
				}

				if (backtrack) {
					// Take back all parts of search path that result in a
					// dead end, i.e. all parts from the Queue that are no
					// prefix of the search path.
					while (dFSStack.size() > 0 && dFSStack.peek().state.getName() == counterExampleQueue.getLast().state.getName()) {
						dFSStack.pop();
						counterExampleQueue.removeLast();
					}
				}
			} else
				ready = true;
		}

		// Generate Counterexample from search path
		State sourceState = null;
		// Root states keep their original name; other copies get new names.
		Map<Long, Long> stateNameMap = new HashMap<Long, Long>();

		// sourceState is null for the first entry, which makes that state the root.
		for (StateAndNumber cEState: counterExampleQueue) {
			addCounterExamplePath(counterExampleStateSpace, sim, stateNameMap, sourceState, cEState.state, cEState.succNo);
			sourceState = cEState.state;
		}

		return counterExampleStateSpace;
	}

	/**
	 * Creates a representation of an entered state in the counter example state graph.
	 * @param map Maps state names (used in the original explored state graph)
	 * 		to state names used in the counter example state graph.
	 * @param dest state that should be added to the counter example state space.
	 */
	private final void addCounterExample(CounterExampleStateSpace counterExampleStateSpace, Map<Long, Long> map, State source, State dest)
	{
		long destName = dest.getName();
		
		// root node
		if (source == null)
		{
			State tempstate = generateCounterexampleState(destName);
			counterExampleStateSpace.addCounterExampleState(tempstate, null);
			
			// store state name
			map.put(destName, destName);
		}
		// inner node
		else
		{	
			// get source node name
			assert (map.containsKey(source.getName()));
			// The source must already have been added, otherwise unboxing the missing map value
			// throws.
			long sourceName = map.get(source.getName());
			source = counterExampleStateSpace.getState(sourceName);
			
			// if target node already exists and if the edge already exists as well
			if (map.containsKey(destName) && source.hasSuccessor(map.get(destName)))
			{
				// return
				return;
			}
			else
			{
				// An original state reached over a new edge gets a fresh copy, and the map entry
				// is overwritten so later edges attach to the newest copy.
				State curState = counterExampleStateSpace.createCounterExampleState(dest.getCompressedData(), dest.getFormulaStatus());
				
				// add edge and state to stateSpace2
				counterExampleStateSpace.addCounterExampleState(curState, source);
				
				// store state name
				map.put(destName, curState.getName());
			}
		}
	}

	/**
	 * Adds the destination state and the edge from the source state to it to the counter example fragment.
	 * @param counterExampleStateSpace Target state space.
	 * @param sim Simulator object used to decompress the state data.
	 * @param map Maps state names (used in the original explored state graph) to state names used in the counter example state graph.
	 * @param source Source state, i.e. the one previously visited in the DFS.
	 * @param dest Destination state, i.e. the one currently visited in the DFS.
	 * @param succNo Number of the successor leading to the destination state in the original model.
	 */
	protected final void addCounterExamplePath(CounterExampleStateSpace counterExampleStateSpace, Simulator sim, 
			Map<Long, Long> map, State source, State dest, @SuppressWarnings("unused") int succNo) {
		// sim and succNo are not used here; the edge is defined by source and dest alone.
		addCounterExample(counterExampleStateSpace, map, source, dest);
	}
	
	private final State generateCounterexampleState(long stateName)
	{
		State oldState = getState(stateName);
		State newState = new CounterExampleState(oldState.getFormulaStatus(), oldState.getCompressor(), oldState.getCompressedData());
		// The root keeps its original name so that it matches the map entry put for it.
		newState.setName(stateName);
		
		return newState;
	}
	
	/**
	 * Small utility class to hold a State/Successor number pair.
	 */
	private final static class StateAndNumber
	{
		public State state;
		public int succNo;
		
		public StateAndNumber(State state, int number)
		{
			this.state = state;
			this.succNo = number;
		}
	}
	
}
