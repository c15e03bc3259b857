package arcade.modelchecker.onthefly;

import arcade.simulator.Simulator;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.statespace.elements.State;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Utility class to replay a counterexample by creating new states that
 * entail old states. This means:
 * We iterate over the State Space, and calculate all successors of the newly
 * created states. We then compare them to the old states and choose a new
 * state s2 for the current old state s1, such that s2 entails s1, and the
 * atomic proposition of s2 equal the atomic propositions of s1.
 * 
 * This is only possible to do, if the old state was not specifying all elements
 * of the system. If this is the case, it is possible, that in the new state,
 * we create a successor that differs from the old successor in these
 * non-specified elements, but still does entail the old state.
 * 
 */
public class CounterexampleReplay
{
	/**
	 * A pending step of the replay: an old state, its new counterpart, the
	 * new source state and the intermediate trace leading to the new state.
	 */
	private static class WorkUnit {
		State oldState;
		State newState;
		State newSource;
		List<IntermediateState> intermediateTrace;
		
		public WorkUnit(State oldState, State newState,
				State newSource, List<IntermediateState> intTrace) {
			super();
			this.oldState = oldState;
			this.newState = newState;
			this.newSource = newSource;
			this.intermediateTrace = intTrace;
		}
	}

	/**
	 * Function to replay a counterexample, by just choosing successor states
	 * entailing old successor states, when possible. Otherwise return the 
	 * original input counterexample.
	 * @param ce original counterexample
	 * @param sim Simulator object for this explored model
	 * @return new counterexample
	 */
	public static  CounterExampleStateSpace replayUsingEntailment(
			CounterExampleStateSpace ce, Simulator sim) {		
		// Only a PlcGenericSimulator is supported; with assertions off, the cast below fails
		// instead.
		assert (sim instanceof PlcGenericSimulator);
		// Counts intermediate traces attached so far, and each trace's states share one offset
		// value.
		int offset = 0;
		PlcGenericSimulator genSim = (PlcGenericSimulator) sim;
		CounterExampleStateSpace result = new CounterExampleStateSpace(sim);

		State initial0 = sim.getInitialState();
		State initial1 = ce.getInitialState();
		
		try {
			Stack<WorkUnit> stack = new Stack<WorkUnit>();
			Set<Long> visitedStates = new HashSet<Long>();
			
			// Pairs the counterexample's initial state with the simulator's initial state; the
			// root has no source and no trace.
			stack.push(new WorkUnit(initial1, initial0, null, null));
	
			while (stack.size()>0) {
				// Every pop creates a new state, even for an old state seen before; it takes the
				// old state's formula status.
				WorkUnit workUnit = stack.pop();
				
				// Create the new state and link it to its new source
				workUnit.newState = result.createCounterExampleState(
						workUnit.newState.getCompressedData(), 
						workUnit.oldState.getFormulaStatus());
				result.addCounterExampleState(workUnit.newState, workUnit.newSource);

				// handle all the intermediate states
				if (workUnit.intermediateTrace != null) {
					assert (workUnit.newSource instanceof CounterExampleState);
					((CounterExampleState) workUnit.newSource).
							addIntermediateTrace(workUnit.newState, 
									workUnit.intermediateTrace);
					
					for (IntermediateState is: workUnit.intermediateTrace) {
						// Each intermediate state is restored before its atomics are evaluated,
						// and its name is computed last, after offset and status are set.
						genSim.restore(is);
						is.setOffset(offset);
						is.setFormulaStatus(genSim.checkAtomicsWrapper());
						is.setName(is.calcHash());
					}
					
					result.addIntermediateTrace(workUnit.intermediateTrace);
					
					offset++;
				}
	
				// handle successors, if we haven't already done so
				if (!visitedStates.contains(workUnit.oldState.getName())) {
					visitedStates.add(workUnit.oldState.getName());
					
					long[] oldSucc = workUnit.oldState.getSuccessors();
					State[] newSucc = 
						createNewSuccessors(ce, sim, workUnit.newState, oldSucc);
		
					for (int i=0; i<oldSucc.length; i++) {
						// oldSucc[i] pairs with newSucc[i]. The trace is the simulator's last
						// trace to that new successor.
						stack.push(new WorkUnit(ce.getState(oldSucc[i]),
								                newSucc[i], 
								                workUnit.newState,
								                genSim.getLastTraceTo(newSucc[i].getName())));
					}
				}
			}

			return result;
		} catch (NoProperStateEntailmentFound e) {
			// If any old successor has no matching new state, the whole partial replay is
			// discarded and the input is returned unchanged.
			return ce;
		}
	}

	/**
	 * Creates all successors of the new source for the actual old state.
	 * @param ce original CounterExample
	 * @param sim Simulator for this model
	 * @param source Source state
	 * @param oldSucc successors of the source state in the old 
	 * 		counterexample state space. 
	 * @return an array of New successors that correspond to old successors
	 * @throws NoProperStateEntailmentFound 
	 */
	private static State[] createNewSuccessors(CounterExampleStateSpace ce,
			Simulator sim, State source, long[] oldSucc) throws NoProperStateEntailmentFound {
		assert (sim instanceof PlcGenericSimulator);
		assert (source instanceof CounterExampleState);
		PlcGenericSimulator genSim = (PlcGenericSimulator) sim;
		State[] result = new State[oldSucc.length];

		// create all new successors
		genSim.restore(source);
		State[] newSucc = genSim.
				createReplaySuccessors(source).toArray(new State[0]);

		// Each old successor is matched independently, so two old successors may map to the same
		// new state.
		for (int i=oldSucc.length-1; i>=0; i--) {
			State old = ce.getState(oldSucc[i]);
			result[i] = findRealSuccessor(sim, newSucc, old);

		}
		
		return result;
	}

	/**
	 * Given a list of new successors and an old state this function finds the
	 * real successor that entails the old state, and whose atomic propositions
	 * are equivalent to the old state.
	 * @param sim Simulator object for this model
	 * @param successors new successors to be checked
	 * @param oldState reference state, real successor entails this state
	 * @return real successor
	 * @throws NoProperStateEntailmentFound 
	 */
	private static State findRealSuccessor(Simulator sim,
			State[] successors, State oldState) throws NoProperStateEntailmentFound {
		sim.restore(oldState);
		for (State succ : successors) {
			sim.restore(succ);
			// The first successor that both entails the old state and has equal atomic truth
			// values wins, in the order createReplaySuccessors returned.
			if (sim.stateIsEntailedBy(succ, oldState)) {
				if (sim.equalAtomicTruthValues(succ.getFormulaStatus(), 
						oldState.getFormulaStatus())) {
					return succ;
				}
			}
		}
		
		throw new NoProperStateEntailmentFound();
	}

	/**
	 * Signals that one old state has no counterpart; it is caught only in replayUsingEntailment.
	 */
	private static class NoProperStateEntailmentFound extends Exception {
		private static final long serialVersionUID = 2517800605260807979L;
		
		public NoProperStateEntailmentFound() {}
	}
	
}
