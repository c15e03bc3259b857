package arcade.modelchecker.atomics;

import arcade.util.SMTRepresentable;

import com.microsoft.z3.IntExpr;

/**
 * An integer expression that can be evaluated to its current int value and also encoded as a Z3
 * IntExpr.
 */
public interface ArithmeticLogicExpression extends SMTRepresentable<IntExpr> {

	/**
	 * Returns the current value of the expression.
	 * @return Current value
	 */
	public int getValue();
	
}
