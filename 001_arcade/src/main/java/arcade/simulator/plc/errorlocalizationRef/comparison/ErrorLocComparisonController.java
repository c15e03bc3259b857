/*
 * Runs a best-first search over replayed PLC executions for the passing trace nearest to a
 * counterexample. nearestNeighbor unrolls the counterexample along first successors. It then
 * repeatedly polls the lowest-distance neighbor, restores its last state in the shared simulator,
 * and extends it by each replay successor that the logic support accepts and that is not blocked.
 * Subclasses seed the search, score each extension and filter duplicates. setDistanceFunction must
 * be called first, and blocked states can be preset through setBlockedStates.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison;

import arcade.modelchecker.Counterexample;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocLogicSupport;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocalizationController;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.TraceDistanceFunction;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocCanceledException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.NoDistanceDefException;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

public abstract class ErrorLocComparisonController<T extends ErrorLocLogicSupport<?>> extends ErrorLocalizationController<T> {

	/**
	 * States excluded as successors; seeded by setBlockedStates and grown by the search with the
	 * last states of full-length neighbors at distance zero.
	 */
	List<State> blockedStates;
	
	/**
	 * Shared hardware: each restore overwrites its state, so every read of variables or formula
	 * status depends on the last restore.
	 */
	PlcGenericSimulator simulator;
	TraceDistanceFunction distanceFunction;
	
	/**
	 * Set once the search drops a full-length neighbor at distance zero.
	 */
	private boolean nnWithDistZero = false;
	
	public ErrorLocComparisonController(Counterexample counterexample, T logicSupport) {
		super(counterexample);	
		this.logicSupport = logicSupport;
		this.simulator = (PlcGenericSimulator) counterexample.getHardwareSimulator();
		this.blockedStates = new ArrayList<>();
	}
	
	public void setDistanceFunction(TraceDistanceFunction f) {
		this.distanceFunction = f;
	}
	
	protected abstract void handleNewNeighbor(Neighbor N, List<CounterExampleState> ceTrace) throws ErrorLocException;

	protected abstract Neighbor generateInitialNeighbor(CounterExampleState ceState);
	
	public Neighbor nearestNeighbor() throws ErrorLocException, ErrorLocCanceledException {
		if(distanceFunction == null)
			throw new NoDistanceDefException("No Distance Function Defined");
		
		List<CounterExampleState> counterExampleTrace = new ArrayList<>();
		
		PriorityQueue<Neighbor> neighbors = new PriorityQueue<>();

		// Follows the first successor of each state until one has none, so only a linear
		// counterexample path is compared.
		CounterExampleState curState = (CounterExampleState) counterexample.getStateSpace().getInitialState();
		counterExampleTrace.add(curState);
		while(curState.getSuccessors().length > 0) {
			curState = (CounterExampleState) counterexample.getStateSpace().getState(curState.getSuccessors()[0]);			
			counterExampleTrace.add(curState);
		}
		
		boolean nnFound = false; 
		
		CounterExampleState ces = counterExampleTrace.get(0);
		// The search starts from a new state built from the initial state's status and compressed
		// data, so intermediate traces added during the search attach to it rather than to the
		// counterexample's own state.
		ces = new CounterExampleState(ces.getFormulaStatus(), ces.getCompressor(), ces.getCompressedData());
		neighbors.add(this.generateInitialNeighbor(ces));
		
		while(!nnFound) {
			// An empty queue means no passing neighbor is left.
			if(neighbors.isEmpty())
				throw new ErrorLocException("No passing neighbor found");
			Neighbor cur = neighbors.poll();
			// Replay runs from the hardware's current state, so cur's last state is restored first.
			simulator.restore(cur.getTrace().get(cur.getTrace().size() - 1));
			List<State> succ = simulator.createReplaySuccessors(cur.getTrace().get(cur.getTrace().size() - 1));
			List<Neighbor> temp = new ArrayList<>();
			
			for(State s : succ) {
				if(monitor.isPresent() && monitor.get().isCanceled()) throw new ErrorLocCanceledException(null);
				simulator.restore(s);
				// Formula status is computed from the restored successor before the logic support
				// judges it.
				s.setFormulaStatus(simulator.checkAtomicsWrapper());
				if(logicSupport.check(cur, s) && !blockedStates.contains(s)) {
					Neighbor N = cur.copy();
					// The replay trace that led to s is attached to the current last state, keyed
					// by the new shell state, before that shell is appended.
					final CounterExampleState shellState = new CounterExampleState(s.getFormulaStatus(), s.getCompressor(), s.getCompressedData());
					N.getTrace().get(N.getTrace().size() - 1).addIntermediateTrace(shellState, simulator.getLastTraceTo(s.getName()));
					N.appendState(shellState);
					handleNewNeighbor(N, counterExampleTrace);
					// Duplicates are filtered only among the neighbors of this expansion, not
					// against those already queued.
					if(!existsEqNeighbor(N,temp)) {
						temp.add(N);
					}
				}
				
				
				
			}
			
			neighbors.addAll(temp);
			
			// Full-length neighbors with distance zero are the counterexample itself; block them
			while(!neighbors.isEmpty() && neighbors.peek().getTrace().size() == counterExampleTrace.size()) {
				// A full-length head at distance zero is dropped and its last state blocked, while
				// a full-length head with nonzero distance ends the search; with a 4-state
				// counterexample, a 4-state head at distance 0 is removed and the next head is
				// examined.
				if(nnFound) break;
				if(neighbors.peek().getDistance() == 0) {
					this.nnWithDistZero = true;
					blockedStates.add(neighbors.peek().getTrace().get(neighbors.peek().getTrace().size() - 1));
					neighbors.poll();
				} else {
					nnFound = true;
				}
			}

		}
		
		// The result stays in the queue; it is the full-length head with nonzero distance.
		return neighbors.peek();
	}
	
	public void setBlockedStates(Collection<State> blocked) {
		this.blockedStates.addAll(blocked);
	}
	
	public abstract boolean existsEqNeighbor(Neighbor N, List<Neighbor> L);
	
	public boolean existsNnWithDistZero() {
		return nnWithDistZero;
	}
	


}
