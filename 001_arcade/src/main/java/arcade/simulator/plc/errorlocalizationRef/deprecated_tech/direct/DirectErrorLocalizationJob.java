/*
 * Base class for the direct jobs and also their driver. conduct() seeds a stack with the job the
 * factory builds for phi at origin, then pops and runs jobs one by one. For each non-atomic result
 * it pushes a new job for every subformula that the finished job mapped to each error state,
 * carrying that job's notMode and inLoop flags forward. Atomic results are merged into the
 * returned result through CounterExampleUtils.combineResults. Subclasses override conduct() and
 * fill formulaStateMapping through setStateFormulaMapping.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct;

import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.errorlocalizationRef.CounterExampleUtils;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.deprecated_tech.CTLErrorLocalizationJob;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DirectErrorLocalizationJob extends CTLErrorLocalizationJob {

	/**
	 * Set by the factory from the parent job's value. DirectNOTJob flips it, and DirectEUJob
	 * clears it, before the driver reads it for the next jobs.
	 */
	protected boolean notMode = false;
	/**
	 * When set, an atomic job looks for the edge that leads back into origin around a loop,
	 * instead of the path from the initial state.
	 */
	protected boolean inLoop = false;
	protected CounterExampleState origin;
	/**
	 * Filled during conduct() and read by the driver right after each job runs, to decide which
	 * child jobs to create at each error state.
	 */
	protected Map<CounterExampleState, List<CtlSubformula>> formulaStateMapping;

	public DirectErrorLocalizationJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, CounterExampleState origin, boolean notMode, boolean inLoop) {
		super(stateSpace, formula);
		this.notMode = notMode;
		this.inLoop = inLoop;
		this.origin = origin;
		this.formulaStateMapping = new HashMap<CounterExampleState, List<CtlSubformula>>();
	}

	public boolean isInNotmode() {
		return this.notMode;
	}

	public List<CtlSubformula> getFormulaForErrorState(CounterExampleState e) {
		return this.formulaStateMapping.get(e);
	}

	protected void setStateFormulaMapping(CounterExampleState s, List<CtlSubformula> f) {
		this.formulaStateMapping.put(s, f);
	}

	@Override
	public ErrorLocResult conduct() throws ErrorLocException {
		Stack<DirectErrorLocalizationJob> jobs = new Stack<DirectErrorLocalizationJob>();
		// The seed job starts with both flags false, whatever this job's own flags are.
		jobs.push((DirectErrorLocalizationJob) CTLLocalizationJobFactory.createDirectJob(this.phi, this.states, this.origin, false, false));
		ErrorLocResult res = new ErrorLocResult();
		while (!jobs.isEmpty()) {
			DirectErrorLocalizationJob curJob = jobs.pop();
			// The stack makes the search depth-first: children of the most recent job run before
			// older pending jobs.
			ErrorLocResult tempRes = curJob.conduct();
			for (int i = 0; i < tempRes.getErrorStates().size(); i++) {
				if (!tempRes.isAtomic()) {
					for (CtlSubformula formula : curJob.getFormulaForErrorState(tempRes.getErrorStates().get(i))) {
						// Each mapped subformula yields a job rooted at that error state. An empty
						// list ends this branch.
						jobs.push((DirectErrorLocalizationJob) CTLLocalizationJobFactory.createDirectJob(formula, this.states, tempRes.getErrorStates().get(i), curJob.isInNotmode(),
								curJob.isInLoop()));
					}
				} else {
					// Atomic jobs have no children, so their error states become part of the final
					// answer.
					res = CounterExampleUtils.combineResults(res, tempRes);
				}
			}

		}
		return res;
	}

	public boolean isInLoop() {
		return this.inLoop;
	}

	public CounterExampleState getOrigin() {
		return this.origin;
	}

}
