package arcade.staticanalyzer.plc.abstractDomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractExpression;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.splitter.PlcVariableSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.staticanalyzer.plc.core.PlcPointerInExpressionChecker;

import java.util.Iterator;
import java.util.Vector;

/**
 * Splits a state into the part where a condition holds and the part where it does not, refining
 * one variable per step.
 */
public class PlcAbstractDomainAnalysisSplitter {
	/**
	 * The first bound caps the recursive steps across one whole top-level call. The second caps
	 * the number of pieces a single variable may be split into.
	 */
	private static final int MAX_SPLITTING_STEPS = 100;
	private static final int MAX_SPLIT_IN_ONE_STEP = 20;

	/**
	 * domain used for the newly introduced values
	 */
	private final AbstractValue domain;

	private final PlcVariable[] addressToVariableMap;

	/**
	 * State that is empty (corresponding to the unreachable state)
	 */
	private PlcAbstractDomainResult emptyResult;

	public PlcAbstractDomainAnalysisSplitter(AbstractValue domain, PlcVariable[] addressToVariableMap) {
		this.domain = domain;
		this.addressToVariableMap = addressToVariableMap;
	}


	/**
	 * @param condition
	 *            the condition to split on
	 * @param state
	 *            the state to split
	 * @return the vector where the first element is state assuming that condition is true
	 */
	public Vector<PlcAbstractDomainResult> splitDependingOnCondition(PlcOperand condition,
																																	 PlcAbstractDomainResult state) {
		// Created from the first state seen and then reused for every later call.
		if (emptyResult == null) {
			emptyResult = state.createEmptyResult();
		}

		PlcPointerInExpressionChecker pointerChecker = new PlcPointerInExpressionChecker();

		condition.accept(pointerChecker);

		//if the condition contains some pointer, we don't split -- it may be relatively common that a condition
		//contains some pointer NULL which can be refined to something very large
		if (pointerChecker.containsNullPtr() || pointerChecker.containsRefAddr() || pointerChecker.containsReferences()) {
			Vector<PlcAbstractDomainResult> returnVector = new Vector<PlcAbstractDomainResult>();
			returnVector.add(emptyResult.combine(state, addressToVariableMap));
			returnVector.add(emptyResult.combine(state, addressToVariableMap));
			return returnVector;
		}

		return splitDependingOnCondition(condition, state, new Counter());
	}

	/**
	 * a class used as a wrapper for a counter
	 */
	private class Counter {
		public int counter = 0;

		public Counter() {
		}
	}

	/**
	 * internal procedure that assumes that the pointers occurring in the condition can be refined
	 *
	 * @param condition
	 *            the condition to split on
	 * @param state
	 *            the state to split
	 * @param counter
	 *            the number of splitting steps performed so far
	 * @return the vector where the first element is state assuming that condition is true
	 */
	private Vector<PlcAbstractDomainResult> splitDependingOnCondition(PlcOperand condition,
																																		PlcAbstractDomainResult state, Counter counter) {
		Vector<PlcAbstractDomainResult> result = new Vector<PlcAbstractDomainResult>();
		result.add(emptyResult);
		result.add(emptyResult);

		// Once the step budget is used up, both branches share one copy of the unsplit state.
		if (counter.counter >= MAX_SPLITTING_STEPS) {
			PlcAbstractDomainResult copy = state.copy();
			result.set(0, copy);
			result.set(1, copy);
			return result;
		}
		// The Counter object is shared by all recursive calls, so the limit counts total steps,
		// not depth.
		counter.counter++;

		AbstractValue conditionAsSymbolicExpression =
				condition.asAbstractValue(state, new AbstractExpression(domain));

		switch (conditionAsSymbolicExpression.toTernary()) {
			// NIL means neither branch is reachable.
			case NIL:
				result.set(0, emptyResult);
				result.set(1, emptyResult);
				break;
			case FALSE:
				result.set(1, state.combine(result.get(1), addressToVariableMap));
				break;
			case MAYBE:
				PlcVariableSplitter splitter = (PlcVariableSplitter) conditionAsSymbolicExpression
						.refine(Predicate.singleValue, null);

				int address = splitter.getVar().getAddress();
				AbstractValue currentVal = state.get(address);

				// 20 or more pieces: no splitting, and both branches keep the whole state.
				if (splitter.getNumberOfSuccessors(false) >= MAX_SPLIT_IN_ONE_STEP) {
					// we split into too many parts! -- we don't do any splitting
					PlcAbstractDomainResult copy = state.copy();
					result.set(0, copy);
					result.set(1, copy);
					return result;
				}

				Iterator<AbstractValue> splitterIterator = splitter.iterator(domain);

				while (splitterIterator.hasNext()) {
					// The state is changed in place for each piece. Its original value is restored
					// after the loop, so the caller's state is unchanged on return.
					state.put(address, splitterIterator.next());

					Vector<PlcAbstractDomainResult> temporaryResult =
							splitDependingOnCondition(condition, state, counter);

					result.set(0, temporaryResult.get(0).combine(result.get(0), addressToVariableMap));
					result.set(1, temporaryResult.get(1).combine(result.get(1), addressToVariableMap));
				}

				state.put(address, currentVal);
				break;
			case TRUE:
				result.set(0, state.combine(result.get(0), addressToVariableMap));
				break;
			default:
				break;
		} // end of switch cases

		return result;
	}

}
