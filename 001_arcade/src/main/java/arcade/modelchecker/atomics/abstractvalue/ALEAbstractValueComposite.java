/*
 * Represents a binary arithmetic or bitwise node over two sub-expressions and evaluates it three
 * ways, each by recursing into both children first: in an abstraction domain via binary_operation,
 * as a PLC Expression2 operand, or as a Z3 integer term. The same OP2 drives all three, so an
 * operator that evaluates abstractly can still fail in encodeInZ3 unless it is one of the five
 * integer arithmetic cases.
 */
package arcade.modelchecker.atomics.abstractvalue;

import arcade.errors.NotImplementedError;
import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Expression2;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public class ALEAbstractValueComposite implements ALAbstractValueExpression{
	private final ALAbstractValueExpression aeLeft;
	private final ALAbstractValueExpression aeRight;
	private final OP2 op;
	public ALEAbstractValueComposite(ALAbstractValueExpression aeLeft, OP2 op, ALAbstractValueExpression aeRight) {
		this.aeLeft = aeLeft;
		this.aeRight = aeRight;
		this.op = op;
	}

	/**
	 * Both children are evaluated in the same domain before the operator combines them; for two
	 * constant leaves 2 and 3 under ADD, this combines domain.fromLong(2) with domain.fromLong(3).
	 */
	public AbstractValue getAbstractValue(AbstractValue domain) {

		return aeLeft.getAbstractValue(domain).binary_operation(op, aeRight.getAbstractValue(domain));
	}

	protected String operatorString() {
		return op.toString();
	}

	@Override
	public String toString() {
		// Always parenthesised, so nested composites print unambiguously without relying on
		// operator precedence.
		return "(" + aeLeft + " " + operatorString() + " " + aeRight + ")";
	}

	@Override
	public int getValue() {
		throw new AssertionError();
	}

	@Override
	public PlcOperand toOperand() {
		return new Expression2(aeLeft.toOperand(), op, aeRight.toOperand());
	}

	@Override
	public IntExpr encodeInZ3(Context context) {
		// Only ADD, SUB, MUL, DIV and MOD produce a term, and the IntExpr casts rely on both
		// operands being integer-sorted, which holds for constants and nested composites.
		// Comparison operators throw ShouldNotBeReachableError because comparisons are encoded by
		// the atom classes in AtomicAbstractValueCompare; lattice operators such as JOIN or WIDEN
		// throw the same error.
		switch (op){
			case ADD:
				return (IntExpr)context.mkAdd(new ArithExpr[]{aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context)});
			case SUB:
				return (IntExpr)context.mkSub(new ArithExpr[]{aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context)});
			case MUL:
				return (IntExpr)context.mkMul(new ArithExpr[]{aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context)});
			case DIV:
				return (IntExpr)context.mkDiv(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
			case MOD:
				return context.mkMod(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
			// The factory builds BITWISE_AND and BITWISE_OR nodes with these operators, so such
			// formulas evaluate abstractly but throw NotImplementedError when encoded for Z3.
			case AND:
				throw new NotImplementedError("Boolean operations currently not supported!");
			case OR:
				throw new NotImplementedError("Boolean operations currently not supported!");
			case XOR:
				throw new NotImplementedError("Boolean operations currently not supported!");
			case EQ:
				throw new ShouldNotBeReachableError();
			case GT:
				throw new ShouldNotBeReachableError();
			case GE:
				throw new ShouldNotBeReachableError();
			case FEQ:
				throw new NotImplementedError("Floating point operations currently not supported!");
			case FGT:
				throw new NotImplementedError("Floating point operations currently not supported!");
			case FGE:
				throw new NotImplementedError("Floating point operations currently not supported!");
			case JOIN:
				throw new ShouldNotBeReachableError();
			case MEET:
				throw new ShouldNotBeReachableError();
			case SUBSETEQ:
				throw new ShouldNotBeReachableError();
			case WIDEN:
				throw new ShouldNotBeReachableError();
			case NARROW:
				throw new ShouldNotBeReachableError();

			default:
				throw new ShouldNotBeReachableError();
		}
	}
}
