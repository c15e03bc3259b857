/*
 * Scores how far a neighbour trace lies from a counterexample trace; errors are reported as
 * ErrorLocException.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions;

import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.elements.CounterExampleState;

import java.util.List;

public interface TraceDistanceFunction {
	
	int distance(List<CounterExampleState> t1, List<CounterExampleState> t2) throws ErrorLocException;
}
