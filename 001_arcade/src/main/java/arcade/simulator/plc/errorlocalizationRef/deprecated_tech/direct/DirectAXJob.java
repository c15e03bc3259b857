/*
 * Moves localization of an AX formula one step forward. The error state is the origin's first
 * successor, mapped to the left child, so the driver continues checking that operand in that
 * state.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

import java.util.ArrayList;
import java.util.List;

public class DirectAXJob extends DirectErrorLocalizationJob {

	public DirectAXJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula, origin, notMode, inLoop);
	}

	@Override
	public ErrorLocResult conduct() throws ErrorLocException {
		List<CounterExampleState> eState = new ArrayList<CounterExampleState>();
		List<CtlSubformula> formula = new ArrayList<CtlSubformula>();
		// Only the first successor is used, as on a single counterexample path. If the origin has
		// no successors, the index-0 access throws ArrayIndexOutOfBoundsException.
		eState.add((CounterExampleState) this.states.getState(this.origin.getSuccessors()[0]));
		formula.add(this.phi.leftChild);
		ErrorLocResult res = new ErrorLocResult();
		res.setErrorStates(eState);
		this.setStateFormulaMapping(eState.get(0), formula);
		return res;
	}

}
