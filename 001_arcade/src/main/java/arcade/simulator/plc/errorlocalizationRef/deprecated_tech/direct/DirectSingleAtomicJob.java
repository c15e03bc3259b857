/*
 * Pins an atomic subformula down to an intermediate state. findSource first picks the
 * counterexample state whose first-successor edge leads into origin: from the initial state
 * normally, or around a loop when inLoop is set. conduct then scans the intermediate trace of that
 * edge for the start of the last run of states where the atom has the offending status, which is
 * FALSE normally and TRUE in negated mode. It returns that state as an atomic result.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocalizationBadStateSpaceException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class DirectSingleAtomicJob extends DirectAtomicJob {

	/**
	 * Assigned only by findSource, which conduct calls before reading it.
	 */
	private CounterExampleState source;

	public DirectSingleAtomicJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula, origin, notMode, inLoop);
	}

	@Override
	public ErrorLocResult conduct() throws ErrorLocException {
		// Negated mode looks for where the atom is TRUE, and positive mode looks for where it is
		// FALSE.
		FormulaStatus compare;
		if (this.notMode) {
			compare = FormulaStatus.TRUE;
		} else {
			compare = FormulaStatus.FALSE;
		}
		List<CounterExampleState> resultList = new Vector<CounterExampleState>();
		findSource();

		// This is the trace of the source's edge into its first successor, which findSource
		// arranged to be origin. When origin is the initial state outside a loop, source is origin
		// itself and the trace covers its outgoing edge.
		List<IntermediateState> trace = this.source.getIntermediateTraceTo(this.states.getState(this.source.getSuccessors()[0]));

		if (trace.isEmpty())
			throw new ErrorLocalizationBadStateSpaceException("Empty intermediate Trace");

		IntermediateState last = trace.get(0);
		// drop is true while no run is open. The first matching state after a non-matching one
		// opens a new run, so last ends as the first state of the final run. Example: with compare
		// FALSE and statuses T,F,F,T,F, a run opens at index 1, closes at 3 and reopens at 4, so
		// index 4 is returned.
		boolean drop = true;
		for (int i = 0; i < trace.size(); i++) {
			if (trace.get(i).getFormulaStatus()[this.phi.formulaElementID] == compare) {
				if (drop) {
					last = trace.get(i);
					drop = false;
				}
			} else if (trace.get(i).getFormulaStatus()[this.phi.formulaElementID] != FormulaStatus.TRUE
					&& trace.get(i).getFormulaStatus()[this.phi.formulaElementID] != FormulaStatus.FALSE)
				throw new ErrorLocalizationBadStateSpaceException("Found intermediate State where atomic expression is not evaluated");
			else
				drop = true;
		}
		// If no intermediate state matched, last keeps its initial value, trace.get(0).
		resultList.add(last);
		ErrorLocResult res = new ErrorLocResult();
		res.setErrorStates(resultList);
		// Marking the result atomic makes the driver merge it instead of expanding it further.
		res.setAtomic(true);
		return res;
	}

	private void findSource() throws ErrorLocException {
		// Inside a loop, the search walks forward from origin's successor to the state whose first
		// successor is origin. That state is the source.
		if (this.inLoop) {
			CounterExampleState cur;
			if (this.origin.getSuccessors().length == 0)
				throw new ErrorLocalizationBadStateSpaceException("Could not find an appropriate edge.");
			cur = (CounterExampleState) this.states.getState(this.origin.getSuccessors()[0]);
			Set<CounterExampleState> visited = new HashSet<CounterExampleState>();
			if (cur.getSuccessors().length == 0)
				throw new ErrorLocalizationBadStateSpaceException("Could not find an appropriate edge.");
			// Each step checks whether the current state's first successor equals origin. Because
			// visited.add returns false on a repeated state, the walk stops instead of cycling.
			do {
				if (this.states.getState(cur.getSuccessors()[0]).equals(this.origin)) {
					this.source = cur;
					return;
				} else
					cur = (CounterExampleState) this.states.getState(cur.getSuccessors()[0]);
			} while (cur.getSuccessors().length != 0 && visited.add(cur));
			// Reached when the path ends or repeats a state before leading back to origin.
			throw new ErrorLocalizationBadStateSpaceException("Could not find an appropriate edge.");
		} else {
			// Outside a loop, the search starts at the initial state and follows first successors
			// to the state whose successor is origin. If origin is the initial state, the initial
			// state itself is kept as source.
			this.source = (CounterExampleState) this.states.getInitialState();
			if (this.origin != this.states.getInitialState()) {
				if (this.source.getSuccessors().length != 0) {
					do {
						// Here origin is compared by identity, while the loop search above uses
						// equals.
						if (this.states.getState(this.source.getSuccessors()[0]) == this.origin) {
							return;
						} else
							this.source = (CounterExampleState) this.states.getState(this.source.getSuccessors()[0]);
					} while (this.source.getSuccessors().length != 0);
					// The path ended without any state whose first successor is origin.
					throw new ErrorLocalizationBadStateSpaceException("Could not find an appropriate edge.");
				}
				// An initial state with no successors cannot lead to an origin that differs from
				// it.
				throw new ErrorLocalizationBadStateSpaceException("Could not find an appropriate edge.");
			}
		}
	}

}
