/*
 * Walks the first-successor path from origin and returns the first state whose status for phi
 * differs from the expected value. The expected value is TRUE normally and FALSE in negated mode.
 * If the path ends, or returns to origin, without such a state, it throws
 * ErrorLocalizationBadStateSpaceException.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocalizationBadStateSpaceException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

import java.util.ArrayList;
import java.util.List;

public class DirectInvariantJob extends DirectErrorLocalizationJob {

	public DirectInvariantJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula, origin, notMode, inLoop);
	}

	@Override
	public ErrorLocResult conduct() throws ErrorLocException {
		FormulaStatus compare;
		if (notMode) {
			compare = FormulaStatus.FALSE;
		} else {
			compare = FormulaStatus.TRUE;
		}
		CounterExampleState cur = origin;
		do {
			// Any status other than compare counts as a violation, including one that is neither
			// TRUE nor FALSE.
			if (cur.getFormulaStatus()[phi.formulaElementID] != compare) {
				ErrorLocResult res = new ErrorLocResult();
				List<CounterExampleState> eStates = new ArrayList<CounterExampleState>();
				eStates.add(cur);
				res.setErrorStates(eStates);
				return res;
			}
			if (cur.getSuccessors().length == 0) {
				throw new ErrorLocalizationBadStateSpaceException("Did not find State which violates formula");
			} else {
				// Only the first successor is followed, as on a single counterexample path.
				CounterExampleState succ = (CounterExampleState) states.getState(cur.getSuccessors()[0]);
				cur = succ;
			}
		} while (cur != origin);
		throw new ErrorLocalizationBadStateSpaceException("Loop without state which violates formula");
	}

}
