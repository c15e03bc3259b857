/*
 * Extracts a counterexample fragment for a CTL formula that failed on an explored state space.
 * Invariants go to the inherited path search; other formulas are explained by a stack of jobs,
 * each pairing a state, the edge that reached it and a subformula node, starting from the initial
 * state and the tree root. Each job adds states through addCounterExamplePath and may push jobs
 * for child subformulas. The visited set is shared by jobs and emptied after each AU or EU search.
 */
package arcade.modelchecker.onthefly.ctl;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.CounterExampleGenerator;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.Simulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.statespace.elements.State;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CtlCounterExampleGenerator extends CounterExampleGenerator
{
	/**
	 * Its parse tree drives the search; the root node starts the first job.
	 */
	private final CtlFormula formula;
	
	public CtlCounterExampleGenerator(StateSpace stateSpace, CtlFormula formula) {
		super(stateSpace);
		this.formula = formula;
	}
	
	@Override
	public CounterExampleStateSpace generateCounterexample(Simulator sim) {
		// Invariants use the inherited depth-first search toward a state where the root subformula
		// is false.
		if (formula.isInvariant())
			return generateInvariantCounterExample(sim, formula.getCTLTreeRootNode().formulaElementID);

		return generateCTLCounterExample(sim);
	}

	private final CounterExampleStateSpace generateCTLCounterExample(Simulator sim)
	{
		CounterExampleStateSpace counterExampleStateSpace = new CounterExampleStateSpace(sim);
		
		// A zero initial name means nothing was explored, so the fragment stays empty.
		if (stateSpace.getInitialStateName() == 0L) {
			return counterExampleStateSpace;
		}
		
		// states and their name equivalents in the counter example state space
		Map<Long, Long> stateNameMap = new HashMap<Long, Long>();
		Stack<CounterExampleJob> stack = new Stack<CounterExampleJob>();
		// Stops the AU and EU searches from cycling; emptied after each such search so later jobs
		// may revisit states.
		Set<Long> visitedStates = new HashSet<Long>();
		
		// The root job has no source, so the initial state becomes the fragment's root.
		stack.push(new CounterExampleJob(getState(stateSpace.getInitialStateName()), 0, formula.getCTLTreeRootNode(), null));
		
		while (!stack.empty())
		{
			CounterExampleJob currentJob = stack.pop();
			State state = currentJob.state;
			State source = currentJob.source;
			int succNo = currentJob.succNo;
			CtlSubformula currentNode = currentJob.currentNode;
			FormulaStatus formulaValue = null;
			
			// Each case acts only when the state's status is the one it explains: false for AU and
			// AX, true for EU.
			switch (currentNode.type)
			{
			case AU:
				formulaValue = state.getSubformulaStatus(currentNode.formulaElementID);
				// search false successors on all paths
				if (formulaValue.isFalse())
				{
					// Walks one chain of states where the AU is false, adding each, until a state
					// repeats or its left child is false.
					while (true)
					{
						addCounterExamplePath(counterExampleStateSpace, sim, stateNameMap, source, state, succNo);
						
						if (!visitedStates.contains(state.getName()))
						{
							visitedStates.add(state.getName());
							
							formulaValue = state.getSubformulaStatus(currentNode.leftChild.formulaElementID);
							if (!formulaValue.isFalse())
							{
								// Left child holds but the AU fails, so the right child fails
								// here; its explanation is queued unless quantifier free.
								if (!currentNode.rightChild.isQuantifierFreeSubtree)
									stack.push(new CounterExampleJob(state, succNo, currentNode.rightChild, source));
								
								// find a false successor, if any
								long[] successors = state.getSuccessors();
								// Scans from the last successor down: with false successors at
								// indices 1 and 2, index 2 is followed.
								for (int i=successors.length-1; i>=0; i--)
								{
									State succ = getState(successors[i]);
									
									FormulaStatus subFormulaValue = succ.getSubformulaStatus(currentNode.formulaElementID);
									if (subFormulaValue.isFalse())
									{
										// -> for next round
										source = state;
										succNo = i;
										state = succ;
										break;
									}
								}
								// With no false successor the state is unchanged, so the next
								// round finds it visited and stops.
								continue;
							}
							
							if (!currentNode.leftChild.isQuantifierFreeSubtree)
								stack.push(new CounterExampleJob(state, succNo, currentNode.leftChild, source));
						}
						break;
					}

					visitedStates.clear();
					
					continue;
				}
				
				break;
			case EU:
				formulaValue = state.getSubformulaStatus(currentNode.formulaElementID);

				// search a path of true states leading to the right subformula
				if (formulaValue.isTrue())
				{	
					// Path of states where the EU holds, each with the successor index that
					// reached it.
					ArrayDeque<StateAndNumber> localStack = new ArrayDeque<StateAndNumber>();
					// Source of the job's own state, reused when the path is emitted or backtracks
					// to its first entry.
					State temp = source;

					localStack.addLast(new StateAndNumber(state,succNo));

					while (true)
					{
						StateAndNumber current = localStack.peekLast();
						state = current.state;
						succNo = current.succNo;

						if (!visitedStates.contains(state.getName()))
						{
							formulaValue = state.getSubformulaStatus(currentNode.rightChild.formulaElementID);

							if (formulaValue.isTrue())
							{
								// A state where the right child holds ends the search, and the
								// whole path is added from the job's source.
								if (!currentNode.rightChild.isQuantifierFreeSubtree)
									stack.push(new CounterExampleJob(state, succNo, currentNode.rightChild, source));

								source = temp;

								for (StateAndNumber stateAndNumber: localStack)
								{
									addCounterExamplePath(counterExampleStateSpace, sim, stateNameMap, 
											source, stateAndNumber.state, stateAndNumber.succNo);
									source = stateAndNumber.state;
								}

								localStack = null;
								visitedStates.clear();
								break;
							}

							else
							{
								if (!currentNode.leftChild.isQuantifierFreeSubtree)
									stack.push(new CounterExampleJob(state, succNo, currentNode.leftChild, source));
							}
						}

						source = state;
						visitedStates.add(state.getName());

						// find an unvisited true successor, if any
						boolean backTrack = true;
						long[] successors = state.getSuccessors();
						for (int i=successors.length-1; i>=0; i--)
						{
							State succ = getState(successors[i]);

							boolean visitedInStateSpaceInThisEU = visitedStates.contains(successors[i]);

							FormulaStatus subFormulaValue = succ.getSubformulaStatus(currentNode.formulaElementID);
							if (subFormulaValue.isTrue() && !visitedInStateSpaceInThisEU)
							{
								localStack.addLast(new StateAndNumber(succ, i));
								backTrack = false;
								break;
							}
						}

						if (!backTrack)
						{
							continue;
						}

						// Dead end: drop this state and keep searching from the ones still on the
						// path.
						localStack.removeLast();

						if (localStack.size()==1)
						{
							// back at the first state of this search, which keeps the job's edge
							source = temp;
							continue;
						}

						if (localStack.size()<2)
						{
							// this case should never happen
							assert (false) : "Should not reach this location in CounterExampleGenerator.";
							continue;
						}

						// Pops and re-pushes the top entry to read its predecessor, which becomes
						// the next source.
						StateAndNumber tempState = localStack.removeLast();
						StateAndNumber sn = localStack.peekLast();

						// -> for next round
						source = sn.state;
						succNo = sn.succNo;
						localStack.addLast(tempState);
					}
					
					continue;
				}
				
				break;
			// A failed AX adds the state, then explains one successor where the child fails, again
			// the highest index.
			case AX:
				formulaValue = state.getSubformulaStatus(currentNode.formulaElementID);
				if (formulaValue.isFalse())
				{
					
					addCounterExamplePath(counterExampleStateSpace, sim, stateNameMap, source, state, succNo);
					
					// find a false successor, if any
					long[] successors = state.getSuccessors();

					for (int i=successors.length-1; i>=0; i--)
					{
						State succ = getState(successors[i]);
						
						FormulaStatus subFormulaValue = succ.getSubformulaStatus(currentNode.leftChild.formulaElementID);
						if (subFormulaValue.isFalse())
						{
							stack.push(new CounterExampleJob(succ, i, currentNode.leftChild, state));
							break;
						}
					}
				}
				
				break;
			// The child gets the same state and edge; its own status check decides whether
			// anything is shown.
			case NOT:
				stack.push(new CounterExampleJob(state, succNo, currentNode.leftChild, source));
				
				break;
			case AND:
				stack.push(new CounterExampleJob(state, succNo, currentNode.leftChild, source));
				// Pushed after the left child, so the right child is explained first.
				stack.push(new CounterExampleJob(state, succNo, currentNode.rightChild, source));
				
				break;
			case ATOMIC:
				addCounterExamplePath(counterExampleStateSpace, sim, stateNameMap, source, state, succNo);
				
				break;
			default:
				break;
			}
		}
		
		// Releases the explored model; getState then has nothing to read, so each generator serves
		// one call.
		stateSpace = null;
		return counterExampleStateSpace;
	}
	
	
	/**
	 * Small utility class to hold the states and informations needed for the counter example search.
	 */
	private final static class CounterExampleJob
	{
		State state;
		/**
		 * Edge source leading to state through successor index succNo; null marks the root.
		 */
		State source;
		int succNo;
		CtlSubformula currentNode;
		
		public CounterExampleJob(State _state, int _succNo, CtlSubformula node, State _source)
		{
			this.state = _state;
			this.succNo = _succNo;
			this.currentNode = node;
			this.source = _source;
		}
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
