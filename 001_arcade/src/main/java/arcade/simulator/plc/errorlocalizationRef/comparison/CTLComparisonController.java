/*
 * Finds, for a CTL counterexample, a nearest passing trace using Levenshtein edit operations, and
 * turns it into an error-localization result. The base class drives a best-first search. This
 * class seeds that search with a one-state neighbor. It scores each extended neighbor against the
 * matching counterexample prefix and records that step's edit operations. It also drops a new
 * neighbor when an earlier one at the same distance has a last state that agrees on global and
 * output variables.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison;

import arcade.modelchecker.Counterexample;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.LevenshteinDistance;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.TraceEditOperation;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.implLogics.CTLErrorLogicSupport;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CTLComparisonController extends ErrorLocComparisonController<CTLErrorLogicSupport> {

	public class LinearLevenshteinNeighbor extends Neighbor {

		/**
		 * One list of edit operations per scoring step, in the order handleNewNeighbor added them.
		 */
		private List<List<TraceEditOperation>> ops = new ArrayList<>();
	
		public List<List<TraceEditOperation>> getOps() {
			return ops;
		}

		public void addOps(List<TraceEditOperation> newOps) {			
			ops.add(newOps);
		}

		/**
		 * Orders by distance alone, ascending, so the base class's priority queue polls the
		 * smallest distance first; neighbors of different trace length but equal distance compare
		 * as equal.
		 */
		@Override
		public int compareTo(Neighbor arg0) {
			if(arg0.getDistance() < this.getDistance()) return 1;
			if(arg0.getDistance() > this.getDistance()) return -1;
			return 0;
		}

		/**
		 * The copy gets its own trace and ops lists holding the same state objects and the same
		 * inner operation lists, so appending to the copy leaves this neighbor's lists unchanged.
		 */
		@Override
		public Neighbor copy() {
			LinearLevenshteinNeighbor L = new LinearLevenshteinNeighbor();
			L.getTrace().addAll(this.getTrace());
			L.getOps().addAll(this.getOps());
			L.setDistance(this.getDistance());
			return L;
		}
		
		
	}
	
	/**
	 * The counterexample's formula is cast to CtlFormula, so a formula of another type fails here
	 * with a ClassCastException.
	 */
	public CTLComparisonController(Counterexample counterexample) {
		super(counterexample, new CTLErrorLogicSupport((CtlFormula) counterexample.getFormula()));
		
	}

	/**
	 * The cast holds because generateInitialNeighbor creates a LinearLevenshteinNeighbor and copy
	 * keeps that type; the zero-distance flag is read after the search that sets it.
	 */
	@Override
	public ErrorLocResult conduct() throws ErrorLocException {
		LinearLevenshteinNeighbor N = (LinearLevenshteinNeighbor) super.nearestNeighbor();
		ErrorLocResult res = new ErrorLocResult();
		res.setCorrection(N.getOps());
		res.setNearestNeighbor(N.getTrace());
		res.setErrorStates(errorStates(N.getOps()));
		res.setNnWithDistZero(existsNnWithDistZero());
		return res;
	}
	
	/**
	 * Flattens the target state of each operation in step order, keeping duplicates; for ops [[a],
	 * [], [b, c]] the result is [a, b, c].
	 */
	private List<CounterExampleState> errorStates(List<List<TraceEditOperation>> l) {
		
		List<CounterExampleState> result = new ArrayList<>();
		l.forEach(il -> il.forEach(op -> result.add(op.getTarget())));
		
		return result; 
	}

	/**
	 * Seeds the search with the first state alone at distance zero, with no operations recorded
	 * yet.
	 */
	@Override
	protected Neighbor generateInitialNeighbor(CounterExampleState ceState) {
		LinearLevenshteinNeighbor L = new LinearLevenshteinNeighbor();
		L.setDistance(0);
		List<CounterExampleState> trace = new ArrayList<>();
		trace.add(ceState);
		L.setTrace(trace);
		return L;
	}

	@Override
	protected void handleNewNeighbor(Neighbor N, List<CounterExampleState> ceTrace)
			throws ErrorLocException {
	
		// A neighbor trace longer than ceTrace is compared against the whole of ceTrace.
		int d = distanceFunction.distance(ceTrace.subList(0, Math.min(N.getTrace().size(), ceTrace.size())), N.getTrace());

		// The distance of the whole prefix is added to what N already had, so the score sums
		// prefix distances over every step; a neighbor whose 2-state and 3-state prefixes each
		// differ by 1 reaches 2.
		N.setDistance(N.getDistance() + d);
		// getLastOps belongs to the distance call just made, so it must be read before
		// distanceFunction is used again; a distance function other than LevenshteinDistance fails
		// this cast.
		List<TraceEditOperation> ops = ((LevenshteinDistance)distanceFunction).getLastOps();
		((LinearLevenshteinNeighbor)N).addOps(ops);


	}

	@Override
	public boolean existsEqNeighbor(Neighbor N, List<Neighbor> L) {
		// Two neighbors are equal if they have the same distance and their last states
		// agree on all global and output variables
		
		if(L.isEmpty()) return false;
		
		// Restoring a state loads it into the shared simulator and makeRValue then reads the
		// variable's current value; the simulator is left at the last state restored in this
		// method.
		State lastN = N.getTrace().get(N.getTrace().size() - 1);
		Map<PlcVariable, PlcOperand.RValue> NVar = new HashMap<>();
		this.simulator.restore(lastN);
		
		for(PlcVariable v : this.simulator.getHardware().getVariableMap()) {
			if(v != null && (v.getStorageType() == StorageClass.GLOBAL || v.getStorageType() == StorageClass.OUTPUT)) {
				NVar.put(v,v.makeRValue());
			}
		}
		
		for(int i = 0; i < L.size(); i++) {
			Neighbor LN = L.get(i);
			// Only neighbors at the same distance are candidates for equality.
			if(LN.getDistance() == N.getDistance()) {
				State lastLN = LN.getTrace().get(LN.getTrace().size() - 1);
				Map<PlcVariable, PlcOperand.RValue> LNVar = new HashMap<>();
				this.simulator.restore(lastLN);
				for(PlcVariable v : this.simulator.getHardware().getVariableMap()) {
					if(v != null && (v.getStorageType() == StorageClass.GLOBAL || v.getStorageType() == StorageClass.OUTPUT)) {
						LNVar.put(v, v.makeRValue());
					}
				}
				boolean variablesEq = true;
				// Only LN's variables are checked, so extra entries in NVar are ignored; a missing
				// key or a mismatch in constness makes the states differ, while two non-constant
				// values count as equal.
				for(Map.Entry<PlcVariable, PlcOperand.RValue> e : LNVar.entrySet()) {
					if(!NVar.containsKey(e.getKey()) || NVar.get(e.getKey()).isConstant() != e.getValue().isConstant()) {
						variablesEq = false;
						break;
					} else {
						// Both values are constant here, so they are compared as longs.
						if(e.getValue().isConstant() && NVar.get(e.getKey()).asLong() != e.getValue().asLong()) {
							variablesEq = false;
							break;
						}
					}
				}
				if(variablesEq) return true;
				
			}
		}

		
		
		return false;
	}


}
