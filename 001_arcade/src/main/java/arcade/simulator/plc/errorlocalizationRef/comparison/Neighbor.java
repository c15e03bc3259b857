/*
 * Holds a candidate trace of states and its accumulated distance for the nearest-neighbor search;
 * subclasses define ordering and copying.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison;

import arcade.statespace.elements.CounterExampleState;

import java.util.ArrayList;
import java.util.List;

public abstract class Neighbor implements Comparable<Neighbor>{

	private int distance = 0;
	/**
	 * getTrace returns this live list, so callers extend it directly.
	 */
	private List<CounterExampleState> trace = new ArrayList<>();
	
	public void setDistance(int d) {
		distance = d;
	}
	
	public int getDistance() {
		return distance;
	}

	public List<CounterExampleState> getTrace() {
		return trace;
	}

	public void setTrace(List<CounterExampleState> trace) {
		this.trace = trace;
	}
	
	public void appendState(CounterExampleState s) {
		trace.add(s);
	}
	
	public int length() {
		return trace.size();
	}
	
	public abstract Neighbor copy();
	
}
