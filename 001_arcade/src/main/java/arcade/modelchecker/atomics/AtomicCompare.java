package arcade.modelchecker.atomics;

import arcade.core.Ternary;

/**
 * Compares the current int values of two expressions. Subclasses supply only the comparison and
 * its symbol.
 */
public abstract class AtomicCompare extends Atomic {

	protected final ArithmeticLogicExpression aeLeft;
	protected final ArithmeticLogicExpression aeRight;
 	
	public AtomicCompare(int formulaElementID, ArithmeticLogicExpression aeLeft, 
			ArithmeticLogicExpression aeRight) {
		super(formulaElementID);
		this.aeLeft = aeLeft;
		this.aeRight = aeRight;
	}

	/**
	 * Both sides are evaluated fresh, left first, on each call. The result is only TRUE or FALSE,
	 * never another Ternary value.
	 */
	@Override
	public final Ternary getEvaluation() {
		boolean value = compare(aeLeft.getValue(), aeRight.getValue());
		
		return value ? Ternary.TRUE : Ternary.FALSE;
	}
	
	/**
	 * Returns the result of the comparison
	 * @param valueLeft Value of left expression
	 * @param valueRight Value of right expression
	 * @return Comparison result
	 */
	protected abstract boolean compare(int valueLeft, int valueRight);

	/**
	 * @return A string representation of the applied operator.
	 */
	protected abstract String operatorString(); 
	
	@Override
	public String toString() {
		// Prints like "(x = 3)", with the operator from the subclass.
		return "(" + aeLeft + " " + operatorString() + " " + aeRight + ")";
	}

	public ArithmeticLogicExpression getLeft() {
		return aeLeft;
	}

	public ArithmeticLogicExpression getRight() {
		return aeRight;
	}
	
	
}
