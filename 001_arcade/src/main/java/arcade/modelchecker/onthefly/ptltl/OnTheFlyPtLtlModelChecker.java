package arcade.modelchecker.onthefly.ptltl;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ptltl.LtlFormula;
import arcade.parser.ptltl.LtlSubFormula;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.State;
import arcade.statespace.elements.StateCrossFormulaStatus;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Explores the reachable states. For each state, every past-time subformula is evaluated from that
 * state's statuses and its predecessor's statuses. The search stops at the first state whose root
 * status is not TRUE.
 */
public class OnTheFlyPtLtlModelChecker implements ModelChecker<CtlFormula> {

	public OnTheFlyPtLtlModelChecker(StateSpace stateSpace, LtlFormula formula) {
		this.formula = formula;
		this.stateSpace = stateSpace;
		this.counterexample = null;
	}

	// explore the state space searching for a counterexample.
	@Override
	public FormulaStatus doModelChecking() throws InterruptedException {
		counterexample = null;
		Deque<StateAndPredecessor> stack = new ArrayDeque<StateAndPredecessor>();
		State initialState = new StateCrossFormulaStatus(stateSpace.getInitialState());
		// The initial state has no predecessor, so every previous-state lookup answers false.
		LtlSubFormula.Evaluator e = new LtlSubFormula.Evaluator() {
			@Override
			public boolean eval(int id) {
				return false;
			}
		};
		/*
		 * Check, whether the formula is already violated in the initial state
		 * and return false in that case.
		 */
		if (!this.check(initialState, e)) {
			// The state space is initialized even on an early FALSE; the counterexample is the
			// initial state alone.
			this.stateSpace.initializeStateSpace(initialState);
			this.counterexample = generateCounterexample(new StateAndPredecessor(initialState, null));
			return FormulaStatus.FALSE;
		}
		/*
		 * Initialize the exploration with the initial state of the program.
		 */
		this.stateSpace.initializeStateSpace(initialState);
		stack.push(new StateAndPredecessor(initialState, null));
		Set<Long> visitedStates = new HashSet<Long>();
		while (!stack.isEmpty()) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			StateAndPredecessor current = stack.pop();
			if (!current.state.areSuccessorStatesCreated()) {
				// Generate the formula evaluator for the state.
				LtlSubFormula.Evaluator previous = new StateEvaluator(current.state.getFormulaStatus());
				// Generate the successors of the state together with the compressed
				// data and formula status information.
				State[] successors = stateSpace.generateSuccessors(current.state);
				// Each successor is wrapped before checking so that its subformula statuses can be
				// stored.
				for (int i = 0; i < successors.length; ++i) {
					successors[i] = new StateCrossFormulaStatus(successors[i]);
				}

				// All successors are checked before any are added. On a violation they are still
				// added, so that getState can find the violating state.
				for (int index = successors.length - 1; index >= 0; --index) {
					State succ = successors[index];
					// Check, whether the formula could be true.
					if (!this.check(succ, previous)) {
						this.stateSpace.addStatesToStateSpace(current.state, successors);
						this.counterexample = generateCounterexample(new StateAndPredecessor(this.stateSpace.getState(succ
								.getName()), current));
						return FormulaStatus.FALSE;
					}
				}
				this.stateSpace.addStatesToStateSpace(current.state, successors);
				for (State succ : successors) {
					if (!visitedStates.contains(succ.getName())) {
						visitedStates.add(succ.getName());
						// pop takes from the head and addLast appends to the tail, so states are
						// expanded in breadth-first order.
						stack.addLast(new StateAndPredecessor(this.stateSpace.getState(succ.getName()), current));
					}
				}
			}
			stateSpace.setNumberOfStatesOpen(stack.size());
		}
		return FormulaStatus.TRUE;
	}

	/**
	 * Generates a counterexample state from the formula status, compressor
	 * and compressed data of the original state.
	 * 
	 * @param name
	 *            - the name of the state for which to get a
	 *            {@link CounterExampleState}.
	 * @return the generated counterexample state.
	 */
	private final State generateCounterexampleState(long name) {
		State oldState = stateSpace.getState(name);
		State newState = new CounterExampleState(oldState.getFormulaStatus(), oldState.getCompressor(),
				oldState.getCompressedData());
		newState.setName(name);
		return newState;
	}

	/**
	 * Rebuilds the predecessor chain from the initial state forward; the recursion depth equals
	 * the path length. The map is reset at the initial state, so each parent's new name is
	 * recorded before its child looks it up.
	 */
	private CounterExampleStateSpace generateCounterexample(StateAndPredecessor current) {
		CounterExampleStateSpace result;
		long destName = current.state.getName();
		if (current.predecessor == null) {
			/*
			 * This means, we reached the initial state of the predecessor chain;
			 * therefore, we create a new state space.
			 */
			result = new CounterExampleStateSpace(this.stateSpace.simulator);
			State tempstate = generateCounterexampleState(destName);
			// add a counterexampleState for the initial state of the
			// counterexample.
			result.addCounterExampleState(tempstate, null);
			map = new HashMap<Long, Long>();
			map.put(destName, destName);
		} else {
			result = generateCounterexample(current.predecessor);
			State source = current.predecessor.state;
			// This name was stored by the recursive call for the predecessor.
			long sourceName = map.get(source.getName());
			source = result.getState(sourceName);
			State newState = result.createCounterExampleState(current.state.getCompressedData(), current.state
					.getFormulaStatus());
			result.addCounterExampleState(newState, source);
			map.put(destName, newState.getName());
		}
		return result;
	}

	/**
	 * Maps the names of the original states to the names of their states in
	 * the counter example state space.
	 */
	Map<Long, Long> map;

	public CounterExampleStateSpace getCounterexample() {
		return this.counterexample;
	}

	/**
	 * Status i is written in the order of getSubFormulae. Any root status other than TRUE counts
	 * as a violation.
	 */
	private boolean check(State state, LtlSubFormula.Evaluator previous) {
		LtlSubFormula.Evaluator current = new StateEvaluator(state.getFormulaStatus());
		Vector<LtlSubFormula> subFormulae = this.formula.getSubFormulae();
		int i = 0;
		// update the status of each subformula of the formula based on the
		// current and the previous state.
		for (LtlSubFormula subFormula : subFormulae) {
			state.setFormulaStatus(i++, subFormula.eval(current, previous) ? FormulaStatus.TRUE : FormulaStatus.FALSE);
		}
		// check, whether the formula is still true.
		if (state.getSubformulaStatus(this.formula.getLTLTreeRootNodeId()) == FormulaStatus.TRUE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An implementation of the {@link LtlSubFormula.Evaluator}, which accesses the
	 * {@link FormulaStatus} assigned to a {@link State} to check the atomic
	 * propositions.
	 * 
	 */
	private static class StateEvaluator implements LtlSubFormula.Evaluator {
		FormulaStatus[] status;

		public StateEvaluator(FormulaStatus[] status) {
			super();
			this.status = status;
		}

		@Override
		public boolean eval(int id) {
			// Only TRUE reads as true. Every other status reads as false.
			if (status[id] == FormulaStatus.TRUE) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Nodes share their predecessors, so the chain back to the initial state stays reachable while
	 * any descendant is on the stack.
	 */
	private final static class StateAndPredecessor {
		public State state;
		public StateAndPredecessor predecessor;

		public StateAndPredecessor(State state, StateAndPredecessor predecessor) {
			this.state = state;
			this.predecessor = predecessor;
		}
	}

	private LtlFormula formula;
	protected final StateSpace stateSpace;
	protected CounterExampleStateSpace counterexample;
}
