/*
 * Builds the nodes of parsed formulas: comparison atomics from a node type and two operand
 * expressions, arithmetic and bitwise operator nodes, integer constants, and variable references.
 * Each switch maps a node type to one concrete class, and any type outside a switch's cases throws
 * AssertionError. Variable references are not built here but passed to the hardware-dependent
 * resolver given to the constructor, so their form depends on that resolver.
 */
package arcade.modelchecker.atomics;

import arcade.exceptions.ExpressionResolverException;
import arcade.parser.ctl.parsetree.Labels;
import arcade.simulator.HardwareDependentExpressionResolver;

/**
 * Factory class for Atomic and ArithmeticLogicExpression objects.
 */
public class AtomicFactory extends AbstractAtomicFactory {

    public AtomicFactory(HardwareDependentExpressionResolver resolver) {
        super(resolver);
    }

    @Override
    public Atomic createAtomicExpression(Labels.NodeType typeId, int formulaElementID,
                                         ArithmeticLogicExpression left, ArithmeticLogicExpression right) {
        // Only the six comparison kinds are accepted; a type such as ADD falls to the default and
        // throws, so callers must send each node type to the matching factory method.
        switch (typeId) {
            case EQUALS: return new AtomicEqual(formulaElementID, left, right);
            case NEQUALS: return new AtomicNotEqual(formulaElementID, left, right);
            case LESS: return new AtomicLess(formulaElementID, left, right);
            case LOE: return new AtomicLessOrEqual(formulaElementID, left, right);
            case GREATER: return new AtomicGreater(formulaElementID, left, right);
            case GOE: return new AtomicGreaterOrEqual(formulaElementID, left, right);
            default: throw new AssertionError();
        }
    }

    @Override
    public ArithmeticLogicExpression createArithmeticLogicExpression(Labels.NodeType typeId,
                                                                     ArithmeticLogicExpression left, ArithmeticLogicExpression right) {
        // Only arithmetic and bitwise kinds are accepted here; a comparison type such as LESS
        // reaches the default and throws AssertionError.
        switch (typeId) {
            case ADD: return new ALEAdd(left, right);
            case SUBTRACT: return new ALESubtract(left, right);
            case MULTIPLY: return new ALEMultiply(left, right);
            case DIVIDE: return new ALEDivide(left, right);
            case BITWISE_AND: return new ALEAnd(left, right);
            case BITWISE_OR: return new ALEOr(left, right);
            case BITWISE_SHR: return new ALERightShift(left, right);
            default: throw new AssertionError();
        }
    }

    @Override
    public ArithmeticLogicExpression createConstant(int c) {
        return new ALEConstant(c);
    }

    @Override
    public ArithmeticLogicExpression createArithmeticLogicExpression(String var, int arrayIndex,
                                                                     int size) throws ExpressionResolverException {
        // The variable name, array index and size are passed to the resolver, and any
        // ExpressionResolverException it raises reaches the caller.
        return resolver.getALExpression(var, arrayIndex, size);
    }

    @Override
    public ArithmeticLogicExpression createArithmeticLogicExpression(String var, int arrayIndex)
            throws ExpressionResolverException {
        // Same lookup as the overload above but without a size argument.
        return resolver.getALExpression(var, arrayIndex);
    }
}
