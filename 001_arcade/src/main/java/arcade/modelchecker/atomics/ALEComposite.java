package arcade.modelchecker.atomics;

/**
 * Composite arithmetic logic expressions that are composed of two 
 * arbitrary expressions that are combined by operators like +, -, *,...
 *
 */
public abstract class ALEComposite implements ArithmeticLogicExpression {

	/**
	 * Left expression 
	 */
	protected final ArithmeticLogicExpression aeLeft;
	/**
	 * Right expression
	 */
	protected final ArithmeticLogicExpression aeRight;
	
	/**
	 * Creates a new Composite of the given expressions
	 * @param aeLeft Left expression
	 * @param aeRight Right expression (second operand)
	 */
	public ALEComposite(ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight) {
		// Operands are stored as given. Their values are read again on every getValue call.
		this.aeLeft = aeLeft;
		this.aeRight = aeRight;
	}
	
	/**
	 * Final so subclasses only supply calculate. The left operand is evaluated before the right,
	 * and nothing is cached.
	 */
	@Override
	public final int getValue() {
		return calculate(aeLeft.getValue(), aeRight.getValue());
	}
	
	/**
	 * Calculates the result 
	 * @param valueLeft Value of left expression
	 * @param valueRight Value of right expression
	 * @return Result of this operation.
	 */
	protected abstract int calculate(int valueLeft, int valueRight);
	
	/**
	 * @return A string representation of the applied operator.
	 */
	protected abstract String operatorString(); 
	
	/**
	 * Always fully parenthesised. For example, (3 + 1) times 2 prints as "((3 + 1) * 2)".
	 */
	@Override
	public String toString() {
		return "(" + aeLeft + " " + operatorString() + " " + aeRight + ")";
	}
	
	
}
