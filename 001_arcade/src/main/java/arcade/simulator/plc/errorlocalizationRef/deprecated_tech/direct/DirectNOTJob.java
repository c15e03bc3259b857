/*
 * Passes a negation through at its origin state. The origin is the error state, mapped to the left
 * child, and notMode is flipped.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

import java.util.ArrayList;
import java.util.List;

public class DirectNOTJob extends DirectErrorLocalizationJob {

	public DirectNOTJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula, origin, notMode, inLoop);
	}

	@Override
	public ErrorLocResult conduct() throws ErrorLocException {
		ErrorLocResult res = new ErrorLocResult();
		List<CounterExampleState> eState = new ArrayList<CounterExampleState>();
		eState.add(this.origin);
		res.setErrorStates(eState);
		List<CtlSubformula> formula = new ArrayList<CtlSubformula>();
		formula.add(this.phi.leftChild);
		this.setStateFormulaMapping(this.origin, formula);
		// The driver reads isInNotmode() after conduct(), so the child job for the operand
		// receives the flipped mode.
		notMode = !notMode;
		return res;
	}

}
