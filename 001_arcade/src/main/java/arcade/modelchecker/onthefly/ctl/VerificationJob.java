package arcade.modelchecker.onthefly.ctl;

import arcade.parser.ctl.parsetree.CtlSubformula;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Holds the search state of one job that verifies one subformula at one state.
 */
public class VerificationJob {
	/**
	 * The state whose status is in question
	 */
	protected final long state;
	/**
	 * The subformula representing the verification task.
	 */
	protected final CtlSubformula subFormula;
	/**
	 * The current DFS counter of the verification.
	 */
	protected int dfs = 0;
	/**
	 * Map assigning DFS numbers to the visited states.
	 */
	protected Map<Long, Integer> dfsNumbers = new HashMap<Long, Integer>();
	/**
	 * The goal state of the verification.
	 */
	protected long goalState;
	/**
	 * Stack of states of the job, starting with the job's state.
	 */
	protected Stack<Long> localJobStack = null;
	/**
	 * Stack of states visited by the job.
	 */
	protected Stack<Long> stateStack = null;

	/**
	 * Creates a new {@link VerificationJob}.
	 * @param _state - the state of the job.
	 * @param _formula - the formula of the job.
	 */
	protected VerificationJob(long _state, CtlSubformula _formula) {
		this.state = _state;
		this.subFormula = _formula;
	}

	/**
	 * Initializes the stacks if they are not initialized yet.
	 */
	protected void prepareStacks() {
		// Both stacks are created together, so a null localJobStack means stateStack is also null.
		// Repeated calls keep their contents, and the job's state is pushed only once.
		if (localJobStack == null) {
			assert (stateStack == null);

			localJobStack = new Stack<Long>();
			stateStack = new Stack<Long>();
			localJobStack.push(state);
		}
	}
}
