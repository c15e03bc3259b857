/*
 * Base class for factories that turn parsed formula nodes into evaluable objects. Comparison nodes
 * become Atomic instances, operator nodes become expression trees, integers become constants, and
 * string operands become expressions. Subclasses reach the resolver given at construction through
 * the protected field.
 */
package arcade.modelchecker.atomics;

import arcade.exceptions.ExpressionResolverException;
import arcade.parser.ctl.parsetree.Labels;
import arcade.simulator.HardwareDependentExpressionResolver;

public abstract class AbstractAtomicFactory {
	protected HardwareDependentExpressionResolver resolver;
	
	public AbstractAtomicFactory(HardwareDependentExpressionResolver resolver) {
		this.resolver = resolver;
	}
	
	public abstract Atomic createAtomicExpression(Labels.NodeType nodeType, int formulaElementID,
			ArithmeticLogicExpression aeLeft, ArithmeticLogicExpression aeRight);

	public abstract ArithmeticLogicExpression createArithmeticLogicExpression(
			Labels.NodeType nodeType, ArithmeticLogicExpression aeLeft,
			ArithmeticLogicExpression aeRight);

	public abstract ArithmeticLogicExpression createConstant(int parseInt);

	/**
	 * Both string overloads can throw ExpressionResolverException, so callers that build
	 * expressions from text must handle a failed resolution.
	 */
	public abstract ArithmeticLogicExpression createArithmeticLogicExpression(String string,
			int formulaElementID) throws ExpressionResolverException;

	public abstract ArithmeticLogicExpression createArithmeticLogicExpression(String io1,
			int formulaElementID, int subIndex) throws ExpressionResolverException;
}
