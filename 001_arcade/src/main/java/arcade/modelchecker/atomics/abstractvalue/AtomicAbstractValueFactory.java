/*
 * Turns parsed formula nodes into the abstract-value classes: relational nodes become
 * AtomicAbstractValueCompare atoms, arithmetic and bitwise nodes become ALEAbstractValueComposite
 * nodes, integer literals become constants, and variable names are resolved through the
 * hardware-dependent resolver held by the base factory. Children are cast to
 * ALAbstractValueExpression, so every child passed in must already be of that type, as the nodes
 * this factory builds are.
 */
package arcade.modelchecker.atomics.abstractvalue;

import arcade.exceptions.ExpressionResolverException;
import arcade.modelchecker.atomics.AbstractAtomicFactory;
import arcade.modelchecker.atomics.ArithmeticLogicExpression;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.Labels.NodeType;
import arcade.simulator.HardwareDependentExpressionResolver;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;

public class AtomicAbstractValueFactory extends AbstractAtomicFactory {

	public AtomicAbstractValueFactory(HardwareDependentExpressionResolver resolver) {
		super(resolver);
	}

	@Override
	public Atomic createAtomicExpression(NodeType type, int id, ArithmeticLogicExpression leftChild,
			ArithmeticLogicExpression rightChild) {
		// A child of another expression type fails here with ClassCastException before any node is
		// built.
		ALAbstractValueExpression left = (ALAbstractValueExpression) leftChild;
		ALAbstractValueExpression right = (ALAbstractValueExpression) rightChild;

		// Only the six relational node types are accepted; any other type throws AssertionError.
		switch (type) {
			case EQUALS:
				return new AtomicAbstractValueCompare.Equals(id, left, right);
			case NEQUALS:
				return new AtomicAbstractValueCompare.NotEquals(id, left, right);
			case LESS:
				return new AtomicAbstractValueCompare.Less(id, left, right);
			case LOE:
				return new AtomicAbstractValueCompare.LessOrEqual(id, left, right);
			case GREATER:
				return new AtomicAbstractValueCompare.Greater(id, left, right);
			case GOE:
				return new AtomicAbstractValueCompare.GreaterOrEqual(id, left, right);
			default:
				throw new AssertionError();
		}
	}

	@Override
	public ArithmeticLogicExpression createArithmeticLogicExpression(NodeType type, ArithmeticLogicExpression leftChild,
			ArithmeticLogicExpression rightChild) {
		ALAbstractValueExpression left = (ALAbstractValueExpression) leftChild;
		ALAbstractValueExpression right = (ALAbstractValueExpression) rightChild;

		// Only these five node types map to composites; any other type throws AssertionError.
		switch (type) {
			case ADD:
				return new ALEAbstractValueComposite(left, OP2.ADD, right);
			case SUBTRACT:
				return new ALEAbstractValueComposite(left, OP2.SUB, right);
			case MULTIPLY:
				return new ALEAbstractValueComposite(left, OP2.MUL, right);
			case BITWISE_AND:
				return new ALEAbstractValueComposite(left, OP2.AND, right);
			case BITWISE_OR:
				return new ALEAbstractValueComposite(left, OP2.OR, right);
			default:
				throw new AssertionError();
		}
	}

	@Override
	public ArithmeticLogicExpression createConstant(int c) {
		// The int literal is widened to the constant's long field without loss.
		return new ALAbstractValueConstant(c);
	}

	@Override
	public ArithmeticLogicExpression createArithmeticLogicExpression(String var, int arrayIndex)
			throws ExpressionResolverException {
		// Looks up by variable name only; arrayIndex is not passed to the resolver.
		return resolver.getALExpression(var);
	}

	@Override
	public ArithmeticLogicExpression createArithmeticLogicExpression(String var, int arrayIndex, int size) {
		// Sized array access is not supported by this factory and always throws AssertionError.
		throw new AssertionError();
	}

}
