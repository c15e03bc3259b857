/*
 * Checks that a formula made of NOT, AND and atomic nodes holds in every reachable state, building
 * the state space on the fly and stopping at the first state where it is false. doModelChecking
 * evaluates the initial state, then pops states depth-first, generates successors for states not
 * yet expanded, and evaluates each successor before pushing the unseen ones. check dispatches on
 * the node type. checkNot and checkAnd reuse subformula statuses cached per state in the shared
 * StateSpace and write their own results back into it.
 */
package arcade.modelchecker.onthefly.ctl;

import arcade.errors.ModelCheckingError;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.parser.ctl.parsetree.Labels;
import arcade.statespace.StateSpace;

import java.util.Stack;

public final class OnTheFlyInvariantChecker implements ModelChecker<CtlFormula> {
	public OnTheFlyInvariantChecker(StateSpace stateSpace, CtlFormula formula) {		
		this.formula = formula;
		this.stateSpace = stateSpace;
	}

	@Override
	public FormulaStatus doModelChecking()
	throws InterruptedException {
		Stack<Long> stack = new Stack<Long>();
		CtlSubformula node = formula.getCTLTreeRootNode();
		// The name returned here is the key used for every later status lookup and successor query
		// on this state.
		long stateName = stateSpace.initializeStateSpace(stateSpace.getInitialState());
		FormulaStatus result = check(stateName, node);
		if (!result.isTrue()) {			
			return FormulaStatus.FALSE;
		}
		stack.push(stateName);
		Stack<Long> visitedStates = new Stack<Long>();
		while (!stack.empty()) {
			stateName = stack.pop();
			// Only states whose successors are not yet created are expanded. This also stops a
			// second expansion of the initial state, which is never put into visitedStates and may
			// be pushed again as a successor.
			if (!stateSpace.areSuccessorStatesCreated(stateName)) {				
				long[] successors = stateSpace.generateAndGetSuccessors(stateName);
				// Walking from the last index pushes successor 0 last, so it is popped and
				// explored first.
				for (int index = successors.length-1; index >= 0; --index) {
					if (Thread.interrupted()) {						
						throw new InterruptedException();
					}
					long succName = successors[index];
					// The evaluation comes before the visited test, so a state reached along
					// several edges is evaluated each time. Cached child statuses make the repeats
					// short.
					result = check(succName, node);
					if (!result.isTrue()) {						
						return FormulaStatus.FALSE;
					}
					if (!visitedStates.contains(succName)) {
						visitedStates.add(succName);
						stack.push(succName);
					}
				}
			}
			stateSpace.setNumberOfStatesOpen(stack.size());
		}
		return FormulaStatus.TRUE;
	}
	
	/**
	 * Returns a known status or throws; NOT and AND nodes also store their result for the given
	 * state.
	 */
	protected final FormulaStatus check(long stateName, CtlSubformula node) {
		switch (node.type) {			
			case NOT:
				return checkNot(stateName, node);				
			case AND:				
				return checkAnd(stateName, node);
			case ATOMIC:
				// An atomic status must already be present for this state, because this method
				// never computes one.
				FormulaStatus formulaValue = stateSpace.getSubformulaStatus(stateName, node.formulaElementID);
				if (formulaValue.isKnown()) {
					return formulaValue;
				}
				throw new ModelCheckingError("Atomic Node visited and formula value not known.");
			default:
				throw new ModelCheckingError("Invalid CTL-Node type: " + node.type.toString());
		}
	}

	/**
	 * Reads the child's cached status and only recurses when it is unknown. It then stores the
	 * negation, e.g. a TRUE child makes this node FALSE for the state.
	 */
	private final FormulaStatus checkNot(long stateName, CtlSubformula node) {
		CtlSubformula child = node.leftChild;
		FormulaStatus formulaValue = stateSpace.getSubformulaStatus(stateName, child.formulaElementID);
		if (!formulaValue.isKnown()) {			
			formulaValue = check(stateName, child);
		}
		if (formulaValue.isTrue()) {
			stateSpace.setFormulaStatus(stateName, node.formulaElementID, FormulaStatus.FALSE);
			return FormulaStatus.FALSE;
		}
		stateSpace.setFormulaStatus(stateName, node.formulaElementID, FormulaStatus.TRUE);
		return FormulaStatus.TRUE;
	}

	/**
	 * Short-circuits: when the left child is FALSE the right child is neither read nor evaluated.
	 * Example: left TRUE and right FALSE stores FALSE after both lookups.
	 */
	private final FormulaStatus checkAnd(long stateName, CtlSubformula node) {
		CtlSubformula leftChild = node.leftChild;
		FormulaStatus formulaValue = stateSpace.getSubformulaStatus(stateName, leftChild.formulaElementID);
		if (!formulaValue.isKnown()) {			
			formulaValue = check(stateName, leftChild);
		}
		if (formulaValue.isFalse()) {
			stateSpace.setFormulaStatus(stateName, node.formulaElementID, FormulaStatus.FALSE);
			return FormulaStatus.FALSE;
		}
		CtlSubformula rightChild = node.rightChild;
		formulaValue = stateSpace.getSubformulaStatus(stateName, rightChild.formulaElementID);
		if (!formulaValue.isKnown()) {			
			formulaValue = check(stateName, rightChild);
		}
		if (formulaValue.isFalse()) {
			stateSpace.setFormulaStatus(stateName, node.formulaElementID, FormulaStatus.FALSE);
			return FormulaStatus.FALSE;
		}
		stateSpace.setFormulaStatus(stateName, node.formulaElementID, FormulaStatus.TRUE);
		return FormulaStatus.TRUE;
	}

	private final CtlFormula formula;
	private final StateSpace stateSpace;	
}
