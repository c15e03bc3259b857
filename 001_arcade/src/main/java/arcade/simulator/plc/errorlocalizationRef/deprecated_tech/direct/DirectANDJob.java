/*
 * Localizes a conjunction at its origin state. The result always lists only the origin, and the
 * state-to-formula mapping records which conjuncts the driver should follow next from there.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

import java.util.ArrayList;
import java.util.List;

public class DirectANDJob extends DirectErrorLocalizationJob {

	public DirectANDJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula, origin, notMode, inLoop);
	}

	@Override
	public ErrorLocResult conduct() throws ErrorLocException {
		List<CounterExampleState> eState = new ArrayList<CounterExampleState>();
		eState.add(this.origin);
		List<CtlSubformula> formula = new ArrayList<CtlSubformula>();
		ErrorLocResult res = new ErrorLocResult();
		// In negated mode, both children are recorded without checking their status, so the driver
		// creates a job for each of them.
		if (this.notMode) {
			formula.add(this.phi.leftChild);
			formula.add(this.phi.rightChild);
			this.setStateFormulaMapping(this.origin, formula);
			res.setErrorStates(eState);
			return res;
		}
		// Otherwise only children whose status at origin is false are recorded. If both are false,
		// both are followed. If neither is false, the list stays empty and the driver pushes no
		// further job for this state.
		if (origin.getFormulaStatus()[this.phi.leftChild.formulaElementID].isFalse()) {
			formula.add(phi.leftChild);
		}
		if (origin.getFormulaStatus()[this.phi.rightChild.formulaElementID].isFalse()) {
			formula.add(phi.rightChild);
		}
		ErrorLocResult result = new ErrorLocResult();
		result.setErrorStates(eState);
		this.setStateFormulaMapping(this.origin, formula);
		return result;
	}

}
