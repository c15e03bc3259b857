/*
 * Binds the comparison search to PtLTL logic support without supplying one: the base constructor
 * receives null, conduct and generateInitialNeighbor return null, handleNewNeighbor leaves the
 * neighbor unchanged, and existsEqNeighbor reports no duplicate.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison;

import arcade.modelchecker.Counterexample;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.implLogics.PtLTLErrorLogicSupport;
import arcade.statespace.elements.CounterExampleState;

import java.util.List;

public class PtLTLComparisonController extends ErrorLocComparisonController<PtLTLErrorLogicSupport>{

	public PtLTLComparisonController(Counterexample counterexample) {
		super(counterexample, null);
	}

	@Override
	public ErrorLocResult conduct() {
		return null;
	}

	@Override
	protected void handleNewNeighbor(Neighbor N, List<CounterExampleState> ceTrace) throws ErrorLocException {
		
	}

	@Override
	protected Neighbor generateInitialNeighbor(CounterExampleState ceState) {
		return null;
	}

	@Override
	public boolean existsEqNeighbor(Neighbor N, List<Neighbor> L) {
		return false;
	}

}
