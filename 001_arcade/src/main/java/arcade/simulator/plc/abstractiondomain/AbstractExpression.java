/*
 * Wraps an abstract value together with a record of how it was computed, so that a later predicate
 * on the result can be pushed back to the PLC variable it came from. Values loaded or built for a
 * variable become Refinable leaves. Unary, binary and bit-width restriction operations build nodes
 * that hold their operands and the computed value, but a result that is a single integer collapses
 * to a plain constant wrapper with no history. refine walks a node down to a leaf, transforming
 * the predicate at each step through weakestPrecondition or restrict, and the leaf asks its value
 * for a PlcSplitter on its variable.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.intervalsets.FloatIntervalSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;

public class AbstractExpression extends AbstractValue {
	/**
	 * The computed abstract value. The constructor asserts it is never itself an
	 * AbstractExpression, so wrappers never nest.
	 */
	protected final AbstractValue value;

	public AbstractExpression(final AbstractValue value) {
		assert !(value instanceof AbstractExpression);
		this.value = value;
	}

	@Override
	public int getStorageByteCount() {
		return value.getStorageByteCount();
	}
	
	@Override
	public AbstractValue load(byte[] array, int index, PlcVariable var) {
		// The loaded value is tied to var so that refinement can later split on that variable.
		AbstractValue newvalue = value.load(array, index, var);
		return new AbstractExpressionRefinable(var, newvalue);
	}
	
	@Override
	public int store(byte[] array, int index) {
		return value.store(array,index);
	}

	@Override
	public AbstractValue restrict(boolean signed, int bits) {
		// If the restricted value is one integer, the result is a constant wrapper. Otherwise the
		// node keeps sign and bits so that refine can apply the same restriction to the predicate.
		AbstractValue newValue = value.restrict(signed, bits);
		if (newValue.isSingleInteger())
			return new AbstractExpression(newValue);
		else
			return new AbstractExpressionRestrict(this, newValue, signed, bits);
	}
	
	@Override
	public AbstractValue fromLong(long l) {
		return new AbstractExpression(value.fromLong(l));
	}
	
	@Override
	public AbstractValue fromDouble(final double d) {
		return new AbstractExpression(value.fromDouble(d));
	}
	
	@Override
	public AbstractValue fromFloatInterval(FloatInterval l) {
		return new AbstractExpression(value.fromFloatInterval(l));
	}

	@Override
	public AbstractValue fromInterval(Interval i, PlcVariable var) {
		// A single-value interval becomes a constant wrapper with no variable, so it is never
		// refined. A wider interval stays linked to var.
		if (i.isSingleInteger())
			return fromLong(i.toLong());
		else
			return new AbstractExpressionRefinable(var, value.fromInterval(i, var));
	}

	@Override
	public AbstractValue fromIntervalSet(IntervalSet i) {
		// Interval sets and float interval sets get no variable link even when they hold more than
		// one value, so results from these two factories cannot be refined back to a variable.
		if (i.isSingleInteger()) {
			return fromLong(i.toLong());
		}
		else
			return new AbstractExpression(value.fromIntervalSet(i));
	}

	@Override
	public AbstractValue fromFloatIntervalSet(FloatIntervalSet i) {
		if (i.isSingleInteger()) {
			return fromLong(i.toLong());
		}
		else
			return new AbstractExpression(value.fromFloatIntervalSet(i));
	}

	@Override
	public AbstractValue fromBitSet(BitSet i, PlcVariable var) {
		if (i.isSingleInteger()) {
			return fromLong(i.toLong());
		}
		else
			return new AbstractExpressionRefinable(var, value.fromBitSet(i, var));
	}

	@Override
	public AbstractValue fromValueSet(ValueSet i, PlcVariable var) {
		if (i.isSingleInteger()) {
			return fromLong(i.toLong());
		}
		else
			return new AbstractExpressionRefinable(var, value.fromValueSet(i, var));
	}

	@Override
	public long toLong() {
		return value.toLong();
	}
	
	@Override
	public double toDouble() {
		return value.toDouble();
	}

	@Override
	public FloatInterval toFloatInterval() {
		return value.toFloatInterval();
	}
	
	@Override
	public long numberOfElements() {
		return value.numberOfElements();
	}

	@Override
	public AbstractValue getElement(final PlcVariable var, final AbstractValue value) {
		assert var != null;
		// The parameter shadows the field. The wrapped value is the argument, and this.value is
		// not used here.
		return new AbstractExpressionRefinable(var, value);
	}

	@Override
	public AbstractValue getTopElement(PlcVariable var) {
		assert var != null;
		return new AbstractExpressionRefinable(var, value.getTopElement(var));
	}

	@Override
	public AbstractValue getTopElement(PlcType type) {
		// Throws because a top element built from a type alone has no variable to attach for
		// refinement; the PlcVariable overload must be used instead.
		throw new AssertionError();
	}

	@Override
	public boolean isTopElement(PlcType type) {
		return value.isTopElement(type);
	}

	@Override
	public AbstractValue getBottomElement(PlcVariable var) {
		assert var != null; // use method with only one parameter
		return new AbstractExpressionRefinable(var, value.getBottomElement(var));
	}

	@Override
	public AbstractValue getBottomElement() {
		return new AbstractExpression(value.getBottomElement());
	}

	@Override
	public boolean isBottomElement() {
		return value.isBottomElement();
	}

	@Override
	public Ternary toTernary() {
		return value.toTernary();
	}

	@Override
	public Interval toInterval() {
		return value.toInterval();
	}


	@Override
	public BitSet toBitSet() {
		return value.toBitSet();
	}

	@Override
	public AbstractExpression unary_operation(final AbstractOperation.OP1 op) {
		// If the operation yields one integer, the operand history is dropped because a constant
		// needs no refinement. Otherwise the node keeps op and this operand.
		final AbstractValue newValue = value.unary_operation(op);
		if (newValue.isSingleInteger()) {
			// expression simplifies to a constant
			return new AbstractExpression(newValue);
		}
		return new AbstractExpression1(op, this, newValue);
	}

	@Override
	public AbstractExpression binary_operation(final AbstractExpression b, final AbstractOperation.OP2 op) {
		// Computes b op this: the argument b becomes the left operand e1 and this becomes the
		// right operand e2. Example: for x.binary_operation(op, y) with y an expression, the call
		// lands here on y with b = x, which gives the node (x op y).
		final AbstractValue newValue = b.value.binary_operation(op, this.value);
		if (newValue.isSingleInteger()) {
			//expression simplifies to a constant
			return new AbstractExpression(newValue);
		}
		return new AbstractExpression2(b, op, this, newValue);
	}

	@Override
	public String prettyPrintValue(final PlcType type) {
		return value.prettyPrintValue(type);
	}

	/**
	 * Double dispatch swaps receiver and argument so that the argument's overloads choose how to
	 * combine. a.binary_operation(op, b) means a op b, while the (b, op) forms mean b op receiver.
	 */
	@Override
	public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b) {
		return b.binary_operation(this, op);
	}
	
	@Override
	public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op) {
		return b.binary_operation(op, this);
	}
	
	@Override
	public AbstractExpression binary_operation(AbstractOperation.OP2 op, AbstractExpression b) {
		return b.binary_operation(this, op);
	}
	
	@Override
	public String toString() {
		return value.toString();
	}
	
	private static class AbstractExpressionRefinable extends AbstractExpression
	{
		/**
		 * The variable whose state the split applies to. The chain of refine calls ends here.
		 */
		PlcVariable var;
		
		public AbstractExpressionRefinable(PlcVariable var, AbstractValue value) {
			super(value);
			this.var = var;
		}
		
		@Override
		public PlcSplitter refine(Predicate refinement, RefineReason reason) {
			// At the leaf, the wrapped value turns the accumulated predicate into a splitter over
			// var.
			return value.toSplitter(var, refinement, reason);
		}

		@Override
		public PlcOperand toPlcOperand() {
			return new PlcOperand.VarRef(var);
		}
		
		@Override
		public String debugtoString() {
			return var.getIdentifierName();
		}
	}
	
	private static class AbstractExpression1 extends AbstractExpression
	{
		private final arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1 op;
		private final AbstractExpression e;

		public AbstractExpression1(final AbstractOperation.OP1 op, final AbstractExpression e, final AbstractValue value) {
			super(value);
			this.op = op;
			this.e = e;
		}

		/**
		 * Reports false whatever the wrapped value holds, so AbstractExpression2.refine never
		 * treats a composite node as an integer constant operand. isSingleFloat is not overridden
		 * and still delegates to the wrapped value.
		 */
		@Override
		public boolean isSingleInteger() {
			return false;
		}
		
		@Override
		public PlcSplitter refine(final Predicate refinement, RefineReason reason) {
			// Carries the predicate on op's result back to a predicate on the operand, then
			// refines that operand.
			return e.refine(refinement.weakestPrecondition(op), reason);
		}
		
		@Override
		public PlcOperand toPlcOperand() {
			return new PlcOperand.Expression1(op, e.toPlcOperand());
		}
		
		@Override
		public String debugtoString() {
			return op+" "+e.debugtoString();		}
		
	}
	
	private static class AbstractExpression2 extends AbstractExpression
	{
		private final arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2 op;
		private final AbstractExpression e1;
		private final AbstractExpression e2;
		
		public AbstractExpression2(final AbstractExpression e1, final arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2 op, final AbstractExpression e2, final AbstractValue value) {
			super(value);
			this.op = op;
			this.e1 = e1;
			this.e2 = e2;
		}

		@Override
		public boolean isSingleInteger() {
			return false;
		}
		
		/**
		 * Picks which operand to refine by which one is constant. Float constants are checked
		 * before integer ones, and the right operand e2 before the left e1. Arithmetic and bitwise
		 * ops map the predicate through weakestPrecondition with the constant. Comparisons replace
		 * the incoming predicate with a threshold predicate, built from the constant, on the other
		 * operand.
		 */
		@Override
		public PlcSplitter refine(Predicate predicate, RefineReason reason) {
			if (e2.isSingleFloat())
			{
				switch(op)
				{
				case ADD:
				case SUB:
				case MUL:
				case DIV:
				case MOD:
				case AND:
				case OR:
				case XOR:
					// Example: with e2 the constant 5.0 and op ADD, a predicate on e1 + 5.0
					// becomes the weakest predicate on e1 alone.
					predicate = predicate.weakestPrecondition(op, e2.toFloatInterval().getLowerBound());
					break;
				case EQ:
				case GT:
				case GE: 
					assert false: "floats and standard compares should not happen";
					break;
				case FEQ:
					// The comparison itself sets the split point, so the incoming predicate is
					// discarded.
					predicate = new Predicate.FloatEquals(e2.toFloatInterval().getLowerBound());
					break;
				case FGT:
					predicate = new Predicate.FloatGreaterThan(e2.toFloatInterval().getLowerBound());
					break;
				case FGE:
					predicate = new Predicate.FloatGreaterEqual(e2.toFloatInterval().getLowerBound());
					break;
				case JOIN:
				case MEET:
				case SUBSETEQ:
				case WIDEN:
				case NARROW:
					assert false : "internal operators cannot be refined";
					break;
				}
				return e1.refine(predicate, reason);
			}
			else if (e1.isSingleFloat()) {
				switch(op) {
				case ADD:
				case MUL:
				case AND:
				case OR:
				case XOR:
					predicate = predicate.weakestPrecondition(op, e1.toFloatInterval().getLowerBound());
					break;
				case SUB:
					// A constant minus e2 has no direct precondition; c - e2 is rewritten as
					// (-e2) + c, so the ADD of the constant is carried back first, then the NEG.
					predicate = predicate.weakestPrecondition(AbstractOperation.OP2.ADD, e1.toFloatInterval().getLowerBound());
					predicate = predicate.weakestPrecondition(AbstractOperation.OP1.NEG);
					break;
				// A constant divided by, or taken modulo, e2 has no precondition form here, so e2
				// is instead asked to be split into single values.
				case DIV:
				case MOD:
					return e2.refine(Predicate.singleValue, new RefineReason.BinaryOperation(reason));
				case EQ:
				case GT:
				case GE:
					assert false: "floats and standard compares should not happen";
					break;
				case FEQ:
					predicate = new Predicate.FloatEquals(e1.toFloatInterval().getLowerBound());
					break;
				case FGT:
					// c > e2 holds exactly when e2 < c, so the comparison is mirrored onto e2. FGE
					// is mirrored to FloatLessEqual the same way.
					predicate = new Predicate.FloatLessThan(e1.toFloatInterval().getLowerBound());
					break;
				case FGE:
					predicate = new Predicate.FloatLessEqual(e1.toFloatInterval().getLowerBound());
					break;
				case JOIN:
				case MEET:
				case SUBSETEQ:
				case WIDEN:
				case NARROW:
					assert false : "internal operators cannot be refined";
					break;
				}
				return e2.refine(predicate, reason);

			} else
			{
				// Integer constants follow the same scheme as the float branches above, with
				// integer compares in place of float compares.
				if (e2.isSingleInteger())
				{
					switch(op)
					{
					case ADD:
					case SUB:
					case MUL:
					case DIV:
					case MOD:
					case AND:
					case OR:
					case XOR:
						predicate = predicate.weakestPrecondition(op, e2.toLong());
						break;
					case EQ:
						predicate = new Predicate.Equals(e2.toLong());
						break;
					case GT:
						predicate = new Predicate.GreaterThan(e2.toLong());
						break;
					case GE: 
						predicate = new Predicate.GreaterEqual(e2.toLong());
						break;
					case FEQ:
					case FGT:
					case FGE:
						assert false: "float compares and interger values should not happen";
						break;
					case JOIN:
					case MEET:
					case SUBSETEQ:
					case WIDEN:
					case NARROW:
						assert false : "internal operators cannot be refined";
						break;
					}
					return e1.refine(predicate, reason);				
				}
				else if (e1.isSingleInteger())
				{
					switch(op)
					{
					case ADD:
					case MUL:
					case AND:
					case OR:
					case XOR:
						predicate = predicate.weakestPrecondition(op, e1.toLong());
						break;
					case SUB:
						predicate = predicate.weakestPrecondition(AbstractOperation.OP2.ADD, e1.toLong());
						predicate = predicate.weakestPrecondition(AbstractOperation.OP1.NEG);
						break;
					case DIV:
					case MOD:
						return e2.refine(Predicate.singleValue, new RefineReason.BinaryOperation(reason));
					case EQ:
						predicate = new Predicate.Equals(e1.toLong());
						break;
					case GT:
						// Example: 10 > e2 refines e2 with LessThan(10).
						predicate = new Predicate.LessThan(e1.toLong());
						break;
					case GE: 
						predicate = new Predicate.LessEqual(e1.toLong());
						break;
					case FEQ:
					case FGT:
					case FGE:
						assert false: "float compares and interger values should not happen";
						break;
					case JOIN:
					case MEET:
					case SUBSETEQ:
					case WIDEN:
					case NARROW:
						assert false : "internal operators cannot be refined";
						break;
					}
					return e2.refine(predicate, reason);
				}
				else
				{
					// Neither operand is constant, so e2 is asked to become a single value first.
					// If that splitter reports that the state must be split, e1's single-value
					// refinement is returned instead; otherwise e2's splitter is returned.
					PlcSplitter splitter = e2.refine(Predicate.singleValue, new RefineReason.BinaryOperation(reason));
					if (splitter.needToSplitState())
						return this.e1.refine(Predicate.singleValue, new RefineReason.BinaryOperation(reason));
					return splitter;
				}
			}
		}
		
		@Override
		public PlcOperand toPlcOperand() {
			return new PlcOperand.Expression2(e1.toPlcOperand(), op, e2.toPlcOperand());
		}
		
		@Override
		public String debugtoString() {
			return new StringBuilder("(").append(e1.debugtoString()).append(" ").append(op)
					.append(" ").append(e2.debugtoString()).append(")").toString();
		}
		
	}
	
	private static class AbstractExpressionRestrict extends AbstractExpression
	{
		private boolean sign;
		private int bits;
		private AbstractExpression e;
		
		public AbstractExpressionRestrict(final AbstractExpression e1, final arcade.simulator.plc.abstractiondomain.AbstractValue value, final boolean sign, final int bits) {
			super(value);
			this.sign = sign;
			this.bits = bits;
			this.e = e1;
		}

		@Override
		public boolean isSingleInteger() {
			return false;
		}
		
		@Override
		public PlcSplitter refine(final Predicate refinement, RefineReason reason) {
			// The predicate is restricted to the same sign and bit width as the value, then passed
			// on to the operand.
			return e.refine(refinement.restrict(sign,bits), reason);
		}
		
		@Override
		public PlcOperand toPlcOperand() {
			// A restricted expression has no PlcOperand form, so converting one throws
			// AssertionError.
			throw new AssertionError();
		}
		
		@Override
		public String debugtoString() {
			// Prints, for example, u8(x) for an unsigned 8-bit restriction of x.
			return new StringBuilder().append(sign?"s":"u").append(bits)
					.append("(").append(e.debugtoString()).append(")").toString();
		}
	}

	/**
	 * Booleans come from the wrapped value's domain and are returned without an expression
	 * wrapper.
	 */
	@Override
	protected AbstractValue getTrue() {
		return value.getTrue();
	}

	@Override
	protected AbstractValue getFalse() {
		return value.getFalse();
	}

	@Override
	public boolean isSingleFloat() {
		return value.isSingleFloat();
	}

	@Override
	public boolean isSingleInteger() {
		return value.isSingleInteger();
	}
	
}
