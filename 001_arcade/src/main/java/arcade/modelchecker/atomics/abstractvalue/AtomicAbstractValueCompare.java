/*
 * Builds the comparison atoms of a formula from two abstract-value expressions. Each concrete
 * comparison fixes an OP2 in its constructor; abstract evaluation computes both sides in the
 * caller's domain and combines them with that operator, and the same operator builds the PLC
 * Expression2 operand. Less, LessOrEqual and NotEquals store the complementary operator (GE, GT,
 * EQ) and negate its result with a logical NOT, while their Z3 encoding and printed symbol use the
 * direct relation.
 */
package arcade.modelchecker.atomics.abstractvalue;

import arcade.core.Ternary;
import arcade.modelchecker.atomics.Atomic;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

public abstract class AtomicAbstractValueCompare extends Atomic {
	/**
	 * Set once in the constructor; subclasses read them directly when encoding into Z3.
	 */
	protected final ALAbstractValueExpression aeLeft;
	protected final ALAbstractValueExpression aeRight;

	public static class Equals extends AtomicAbstractValueOP {
		public Equals(int formulaElementID, ALAbstractValueExpression aeLeft, ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, OP2.EQ, ae2);
		}

		@Override
		public BoolExpr encodeInZ3(Context context) {
			return context.mkEq(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
		}
	}

	public static class Greater extends AtomicAbstractValueOP {
		public Greater(int formulaElementID, ALAbstractValueExpression aeLeft, ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, OP2.GT, ae2);
		}

		@Override
		public BoolExpr encodeInZ3(Context context) {
			return context.mkGt(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
		}
	}

	public static class GreaterOrEqual extends AtomicAbstractValueOP {
		public GreaterOrEqual(int formulaElementID, ALAbstractValueExpression aeLeft, ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, OP2.GE, ae2);
		}

		@Override
		public BoolExpr encodeInZ3(Context context) {
			return context.mkGe(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
		}
	}

	/**
	 * Stores GE and negates it, so abstract evaluation of 3 < 5 computes NOT(3 >= 5), that is
	 * NOT(false), giving true, while Z3 receives the direct strict less-than.
	 */
	public static class Less extends AtomicAbstractValueNotOP {
		public Less(int formulaElementID, ALAbstractValueExpression aeLeft, ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, OP2.GE, ae2);
		}

		@Override
		public String operatorToString() {
			// Overridden because the inherited version would print the stored complementary
			// operator, GE, instead of the relation this atom means.
			return "<";
		}

		@Override
		public BoolExpr encodeInZ3(Context context) {
			return context.mkLt(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
		}
	}

	/**
	 * Computed as NOT(left > right); for 5 <= 5 that is NOT(false), giving true.
	 */
	public static class LessOrEqual extends AtomicAbstractValueNotOP {
		public LessOrEqual(int formulaElementID, ALAbstractValueExpression aeLeft, ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, OP2.GT, ae2);
		}

		@Override
		public String operatorToString() {
			return "<=";
		}

		@Override
		public BoolExpr encodeInZ3(Context context) {
			return context.mkLe(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context));
		}
	}

	public static class NotEquals extends AtomicAbstractValueNotOP {
		public NotEquals(int formulaElementID, ALAbstractValueExpression aeLeft, ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, OP2.EQ, ae2);
		}

		@Override
		public String operatorToString() {
			return "!=";
		}

		@Override
		public BoolExpr encodeInZ3(Context context) {
			// Encoded as the negation of equality, matching the NOT(EQ) used for abstract
			// evaluation.
			return context.mkNot(context.mkEq(aeLeft.encodeInZ3(context), aeRight.encodeInZ3(context)));
		}
	}

	public AtomicAbstractValueCompare(int formulaElementID, ALAbstractValueExpression aeLeft,
			ALAbstractValueExpression ae2) {
		super(formulaElementID);
		this.aeLeft = aeLeft;
		this.aeRight = ae2;
	}

	@Override
	public Ternary getEvaluation() {
		assert false;
		return null;
	}

	/**
	 * Final, so every subclass evaluates the left operand, then the right, in the same domain and
	 * only changes the combining step in compare.
	 */
	@Override
	public final AbstractValue getAbstractValue(AbstractValue domain) {
		AbstractValue left = aeLeft.getAbstractValue(domain);
		AbstractValue right = aeRight.getAbstractValue(domain);
		return compare(left, right);
	}

	@Override
	public PlcOperand toOperand() {
		// Both operands are converted first, then compareOperand wraps them, adding LNOT for the
		// negated comparisons.
		return compareOperand(aeLeft.toOperand(), aeRight.toOperand());
	}

	protected abstract PlcOperand compareOperand(PlcOperand left, PlcOperand right);

	protected abstract AbstractValue compare(AbstractValue left, AbstractValue right);

	protected abstract String operatorToString();

	@Override
	public String toString() {
		return "(" + aeLeft + " " + operatorToString() + " " + aeRight + ")";
	}

	/**
	 * Direct comparisons: the stored operator is applied as it is, both in abstract evaluation and
	 * in the operand form.
	 */
	private abstract static class AtomicAbstractValueOP extends AtomicAbstractValueCompare {
		/**
		 * Chosen by the public subclass constructor; for negated subclasses it holds the
		 * complement, not the relation the atom prints.
		 */
		protected OP2 comp;

		public AtomicAbstractValueOP(int formulaElementID, ALAbstractValueExpression aeLeft, OP2 comp,
				ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, ae2);
			this.comp = comp;
		}

		@Override
		public AbstractValue compare(AbstractValue left, AbstractValue right) {
			return left.binary_operation(comp, right);
		}

		@Override
		public String operatorToString() {
			return comp.toString();
		}

		@Override
		protected PlcOperand compareOperand(PlcOperand left, PlcOperand right) {
			return new PlcOperand.Expression2(left, this.comp, right);
		}
	}

	// Negated comparison: evaluates the inverse operator and applies a logical NOT.
	private abstract static class AtomicAbstractValueNotOP extends AtomicAbstractValueOP {

		public AtomicAbstractValueNotOP(int formulaElementID, ALAbstractValueExpression aeLeft, OP2 comp,
				ALAbstractValueExpression ae2) {
			super(formulaElementID, aeLeft, comp, ae2);
		}

		@Override
		public AbstractValue compare(AbstractValue left, AbstractValue right) {
			// The NOT is applied after the stored comparison is computed, so it negates the
			// domain's result for the complementary relation.
			return AbstractOperation.LNOT(left.binary_operation(comp, right));
		}

		protected PlcOperand compareOperand(PlcOperand left, PlcOperand right) {
			// Mirrors compare: a < b becomes the operand LNOT(a GE b).
			return new PlcOperand.Expression2(left, this.comp, right).LNOT();
		}
	}
}
