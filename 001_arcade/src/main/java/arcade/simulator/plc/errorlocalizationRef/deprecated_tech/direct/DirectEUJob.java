/*
 * Localizes an until formula along the first-successor path of a counterexample. In negated mode
 * it walks from origin to the first state where the right child holds and hands that state and the
 * right child on. Otherwise it walks until the next step would enter an already visited state
 * while the right child never held. It then records the right child at the last state before the
 * repeat and sets inLoop, so later atomic jobs search inside that loop. Dead ends and cycles
 * without a suitable state raise ErrorLocalizationBadStateSpaceException.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocalizationBadStateSpaceException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DirectEUJob extends DirectErrorLocalizationJob {

	public DirectEUJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula, origin, notMode, inLoop);
	}

	@Override
	public ErrorLocResult conduct() throws ErrorLocException {

		/*
		 * First case: negated mode, follow the path until a state satisfying the
		 * right child is found; fail if the path ends or loops without one.
		 */
		if (this.notMode) {
			CounterExampleState cur = this.origin;
			do {
				// The first state on the path where the right child is true becomes the only error
				// state.
				if (cur.getFormulaStatus()[this.phi.rightChild.formulaElementID].isTrue()) {
					List<CounterExampleState> eState = new ArrayList<CounterExampleState>();
					List<CtlSubformula> formula = new ArrayList<CtlSubformula>();
					eState.add(cur);
					formula.add(this.phi.rightChild);
					ErrorLocResult res = new ErrorLocResult();
					res.setErrorStates(eState);
					this.setStateFormulaMapping(cur, formula);
					return res;
				}
				// A dead end before a satisfying state means the path cannot provide the expected
				// witness.
				if (cur.getSuccessors().length == 0)
					throw new ErrorLocalizationBadStateSpaceException("Did not find state which satisfies " + this.phi.rightChild);
				// The walk follows only the first successor, matching the single path of a
				// counterexample.
				cur = (CounterExampleState) this.states.getState(cur.getSuccessors()[0]);
			} while (cur != this.origin);
			throw new ErrorLocalizationBadStateSpaceException("Stuck in a loop without state satisfying " + this.phi.rightChild);
		}

		/*
		 * Second case: look for a loop in which the right child is never satisfied.
		 */
		CounterExampleState cur = this.origin;
		// Vector.contains compares with equals, so a repeated state is detected by equality, not
		// identity.
		Vector<CounterExampleState> visited = new Vector<CounterExampleState>();
		List<CounterExampleState> eState = new ArrayList<CounterExampleState>();
		List<CtlSubformula> formula = new ArrayList<CtlSubformula>();
		formula.add(this.phi.rightChild);
		visited.add(cur);
		if (cur.getSuccessors().length == 0)
			throw new ErrorLocalizationBadStateSpaceException("Did not find state which satisfies " + this.phi.rightChild);
		// If the next state satisfies the right child, the loop ends without recording anything
		// and the result has no error states. Example: for s0→s1→s2→s1 with the right child false
		// everywhere, s0, s1 and s2 are visited, the next state s1 is found in visited, and s2 is
		// recorded.
		while (!this.states.getState(cur.getSuccessors()[0]).getFormulaStatus()[this.phi.rightChild.formulaElementID].isTrue()) {
			if (!visited.contains(this.states.getState(cur.getSuccessors()[0]))) {
				cur = (CounterExampleState) this.states.getState(cur.getSuccessors()[0]);
				visited.add(cur);
				if (cur.getSuccessors().length == 0)
					throw new ErrorLocalizationBadStateSpaceException("Did not find state which satisfies " + this.phi.rightChild);
			} else {
				// cur is the last state before the path repeats, so it is the state whose edge
				// closes the loop.
				eState.add(cur);
				formula.add(this.phi.rightChild);
				this.setStateFormulaMapping(cur, formula);
				// The driver reads this flag after conduct() and passes it to the child job rooted
				// at cur.
				this.inLoop = true;
				break;
			}
		}
		ErrorLocResult res = new ErrorLocResult();
		res.setErrorStates(eState);
		// Child jobs created from this one start in positive mode.
		this.notMode = false;
		return res;
	}
}
