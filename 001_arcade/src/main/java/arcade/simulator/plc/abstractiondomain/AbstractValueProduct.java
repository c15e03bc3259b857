/*
 * Represents a combined abstract value as a cons list of component abstract values, ended by the
 * Nil terminator. Most operations are applied to car and recursively to cdr, then rebuilt into a
 * new node, so the list keeps its shape and order. Conversions either take the first component
 * that has a definite answer (toLong, toBitSet, toPlcOperand) or combine every component with a
 * meet (toInterval, toFloatInterval, toTernary). load and store lay the components back to back in
 * a byte array in list order. Nil answers each query with a value that leaves the combined result
 * as the other components make it.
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

public class AbstractValueProduct extends AbstractValue {

	/**
	 * First component of this node; the constructor asserts it is non-null, and it is null only in
	 * Nil.
	 */
	private final AbstractValue car;

	/**
	 * Rest of the list; every chain ends in a Nil.
	 */
	private final AbstractValueProduct cdr;

	final public static Nil NIL = new Nil();

	public AbstractValueProduct(final AbstractValue car, final AbstractValueProduct cdr) {
		assert car != null;
		assert cdr != null;
		this.car = car;
		this.cdr = cdr;
	}

	/**
	 * Nil's implicit constructor reaches this, so both fields stay null in the terminator.
	 */
	protected AbstractValueProduct() {
		this.car = null;
		this.cdr = null;
	}

	/**
	 * Appends a at the end without changing this list: each node is copied on the way down and Nil
	 * places a before itself. Example: (A, (B, nil)).cons(C) gives (A, (B, (C, nil))).
	 */
	public AbstractValueProduct cons(final AbstractValue a) {
		return new AbstractValueProduct(this.car, this.cdr.cons(a));
	}


	@Override
	public int getStorageByteCount() {
		// Sum over all components; Nil adds 0.
		return car.getStorageByteCount() + cdr.getStorageByteCount();
	}

	@Override
	public AbstractValueProduct load(final byte[] array, final int index, final PlcVariable var) {
		// The cdr starts reading where car's bytes end. This offset must match the order store
		// writes in, or components would read each other's bytes.
		final AbstractValue newCar = car.load(array, index, var);
		return new AbstractValueProduct(newCar, cdr.load(array, index + newCar.getStorageByteCount(), var));
	}

	@Override
	public int store(final byte[] array, int index) {
		// Each component writes at the index the previous one returned, and the final index goes
		// back to the caller.
		index = car.store(array, index);
		index = cdr.store(array, index);
		return index;
	}

	@Override
	public long numberOfElements() {
		// The smallest count any component reports. Nil returns Long.MAX_VALUE, so the terminator
		// never lowers the minimum.
		return Math.min(car.numberOfElements(), cdr.numberOfElements());
	}

	@Override
	public AbstractValueProduct fromLong(final long l) {
		// Every component is built from the same number; Nil returns itself, so the list shape is
		// kept.
		return new AbstractValueProduct(car.fromLong(l), cdr.fromLong(l));
	}

	@Override
	public AbstractValueProduct fromDouble(final double d) {
		return new AbstractValueProduct(car.fromDouble(d), cdr.fromDouble(d));
	}

	@Override
	public AbstractValueProduct fromFloatInterval(final FloatInterval l) {
	       return new AbstractValueProduct(car.fromFloatInterval(l), cdr.fromFloatInterval(l));
	}

	@Override
	public AbstractValueProduct fromIntervalSet(IntervalSet l) { 
	       return new AbstractValueProduct(car.fromIntervalSet(l), cdr.fromIntervalSet(l));
	}

	@Override
	public AbstractValueProduct fromFloatIntervalSet(FloatIntervalSet l) { 
	       return new AbstractValueProduct(car.fromFloatIntervalSet(l), cdr.fromFloatIntervalSet(l));
	}

	@Override
	public AbstractValueProduct fromInterval(final Interval i, final PlcVariable var) {
	       return new AbstractValueProduct(car.fromInterval(i, var), cdr.fromInterval(i, var));
	}

	@Override
	public AbstractValueProduct fromBitSet(final BitSet i, final PlcVariable var) {
	       return new AbstractValueProduct(car.fromBitSet(i, var), cdr.fromBitSet(i, var));
	}

	@Override
	public AbstractValueProduct fromValueSet(final ValueSet i, final PlcVariable var) {
	       return new AbstractValueProduct(car.fromValueSet(i, var), cdr.fromValueSet(i, var));
	}
	
	@Override
	public long toLong() {
		// Uses the first component that is a single integer. If none is, the recursion reaches
		// Nil.toLong, which throws, so callers must check isSingleInteger first.
		return car.isSingleInteger() ? car.toLong() : cdr.toLong();
	}

	@Override
	public double toDouble() {
		// Same pattern as toLong, with isSingleFloat as the guard.
		return car.isSingleFloat() ? car.toDouble() : cdr.toDouble();
	}

	@Override
	public FloatInterval toFloatInterval() {
		// Nil yields the full interval, so the terminator adds no constraint to the meet.
		final FloatInterval carFloatInterval = car.toFloatInterval();
		final FloatInterval cdrFloatInterval = cdr.toFloatInterval();
		// Get best fitting interval
		return (FloatInterval) carFloatInterval.binary_operation(AbstractOperation.OP2.MEET, cdrFloatInterval);
	}

	/**
	 * Get the first ValueSet contained in this product.
	 * 
	 * @return the first ValueSet found, or the result of the Nil terminator
	 */
	public ValueSet toValueSet() {
		// If no component is a ValueSet, the recursion ends at Nil, which returns a new ValueSet.
		if (car instanceof ValueSet) {
			return (ValueSet)car;
		}
		return cdr.toValueSet();
	}

	@Override 
	public Ternary toTernary() {
		// Nil contributes MAYBE to the meet.
		return car.toTernary().meet(cdr.toTernary());
	}
	@Override
	public Interval toInterval() {
		final Interval i = this.car.toInterval();
		final Interval j = this.cdr.toInterval();
		return (Interval) i.binary_operation(AbstractOperation.OP2.MEET, j);
	}
	@Override
	public BitSet toBitSet() {
		final BitSet b = this.car.toBitSet();
		// Returns the first non-null BitSet in list order; if none exists it is null, because Nil
		// returns null.
		return b != null ? b : this.cdr.toBitSet();

	}

	@Override
	public PlcOperand toPlcOperand() {
		// Same first-non-null search as toBitSet.
		final PlcOperand o = this.car.toPlcOperand();
		if (o != null) return o;
		return this.cdr.toPlcOperand();
	}

	@Override
	public AbstractValueProduct getTopElement(final PlcVariable var) {
		return new AbstractValueProduct(car.getTopElement(var), cdr.getTopElement(var));
	}

	@Override
	public AbstractValueProduct getTopElement(final PlcType type) {
		return new AbstractValueProduct(car.getTopElement(type), cdr.getTopElement(type));
	}

	@Override
	public boolean isTopElement(final PlcType type) {
		// True only when car and the whole rest are top; Nil returning true ends the recursion.
		if (car.isTopElement(type) && cdr.isTopElement(type)) {
			return true;
		}
		return false;
	}

	@Override
	public AbstractValueProduct getBottomElement(final PlcVariable var) {
		return new AbstractValueProduct(car.getBottomElement(var), cdr.getBottomElement(var));
	}

	@Override
	public boolean isBottomElement() {
		// Requires every component to be bottom; Nil returns true, so only the real components
		// decide.
		if (car.isBottomElement() && cdr.isBottomElement()) {
			return true;
		}
		return false;
	}

	private static PlcSplitter selectBetterSplitter(final PlcSplitter splitter1, final PlcSplitter splitter2) {
		// Prefers the splitter with fewer successors; splitter1 wins on ties or when splitter2 is
		// null. Example: 3 successors against 2 picks splitter2.
		if (splitter2 != null && splitter2.getNumberOfSuccessors(false) < splitter1.getNumberOfSuccessors(false)) {
			return splitter2;
		}
		return splitter1;
	}

	@Override
	public PlcSplitter refine(Predicate refinement, RefineReason reason) {
		// Each component proposes a splitter; Nil proposes null, so the last real component's
		// splitter survives that comparison.
		PlcSplitter splitter1 = car.refine(refinement, reason);
		PlcSplitter splitter2 = cdr.refine(refinement, reason);
		return selectBetterSplitter(splitter1, splitter2);
	}

	@Override
	public PlcSplitter toSplitter(PlcVariable var, Predicate refinement, RefineReason reason) {
		PlcSplitter splitter1 = car.toSplitter(var, refinement, reason);
		PlcSplitter splitter2 = cdr.toSplitter(var, refinement, reason);
		return selectBetterSplitter(splitter1, splitter2);
	}

	@Override
	public AbstractValueProduct restrict(final boolean signed, final int bits) {
		return new AbstractValueProduct(car.restrict(signed, bits), cdr.restrict(signed, bits));
	}

	@Override
	public AbstractValueProduct unary_operation(final AbstractOperation.OP1 op) {
		return new AbstractValueProduct(car.unary_operation(op), cdr.unary_operation(op));
	}

	@Override
	public AbstractValueProduct binary_operation(final AbstractValueProduct b, final AbstractOperation.OP2 op) {
		// Here b is the left operand and this is the right one. When both are single integers and
		// the operation gives one result, it is computed once on the two longs. Example: b exactly
		// 3 and this exactly 4 evaluates the op on 3 and 4, and fromLong spreads the result into
		// every component.
		if (this.isSingleInteger() && b.isSingleInteger() && op.singleResult()) {
			return fromLong(AbstractOperation.binary_operation(b.toLong(), op, this.toLong()));
		}
		final AbstractValueProduct result =
		        new AbstractValueProduct(b.car.binary_operation(op, this.car), b.cdr.binary_operation(op, this.cdr));
		// If the component-wise result narrows to a single integer, it is rebuilt from that
		// integer so every component holds the same exact value.
		if (result.isSingleInteger() && op.singleResult()) {
			return fromLong(result.toLong());
		}
		return result;
	}

	@Override
	public String toString() {
		// A single integer prints as a plain number; otherwise components are joined with ", " and
		// the Nil tail is never printed.
		if (isSingleInteger()) {
			return (new StringBuilder()).append(toLong()).toString();
		}
		if (cdr instanceof Nil) {
			return car.toString();
		}
		return (new StringBuilder(car.toString())).append((", ")).append(cdr.toString()).toString();
	}

	@Override
	public String prettyPrintValue(PlcType type) {
		// Components that are top for the type are skipped, since they add nothing. If every
		// component is top, the recursion reaches Nil and prints "*".
		if (isSingleInteger()) {
			return prettyPrintSingleValue(type, toLong());
		}
		if (car.isTopElement(type)) {
			return cdr.prettyPrintValue(type);
		}
		if (cdr.isTopElement(type)) {
			return car.prettyPrintValue(type);
		}
		return (new StringBuilder(car.prettyPrintValue(type))).append(", ").append(cdr.prettyPrintValue(type))
		        .toString();
	}

	@Override
	protected AbstractValue getTrue() {
		// The cast holds because a product returns a new product and Nil returns itself.
		return new AbstractValueProduct(car.getTrue(), (AbstractValueProduct) cdr.getTrue());
	}

	@Override
	protected AbstractValue getFalse() {
		return new AbstractValueProduct(car.getFalse(), (AbstractValueProduct) cdr.getFalse());
	}

	@Override
	public AbstractValue getBottomElement() {
		return new AbstractValueProduct(car.getBottomElement(), (AbstractValueProduct) cdr.getBottomElement());
	}

	// Double dispatch: delegate to the operand's overload with swapped arguments
	@Override
	public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b) {
		// In the swapped call this becomes the argument, so the operand order is kept across the
		// dispatch.
		return b.binary_operation(this, op);
	}
	
	@Override
	public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op) {
		return b.binary_operation(op, this);
	}


	@Override
	public AbstractValueProduct binary_operation(AbstractOperation.OP2 op, AbstractValueProduct b) {
		// Makes b the receiver, so the (AbstractValueProduct, OP2) overload computes "this op b".
		return b.binary_operation(this, op);
	}

	/**
	 * Terminator of every product list. Each query returns a value that leaves the result built
	 * from the other components unchanged: 0 bytes, Long.MAX_VALUE elements, top and bottom both
	 * true, full intervals, MAYBE, null splitters, BitSets and operands. Constructors and
	 * operations return the same Nil.
	 */
	public static class Nil extends AbstractValueProduct {

		@Override
		public boolean isBottomElement() {
			return true;
		}

		@Override
		public AbstractValueProduct cons(final AbstractValue a) {
			// Where an append ends: the new component goes just before the terminator.
			return new AbstractValueProduct(a, this);
		}

		@Override
		public int getStorageByteCount() {
			return 0;
		}

		@Override
		public AbstractValueProduct load(final byte[] array, final int index, final PlcVariable var) {
			return this;
		}

		@Override
		public int store(final byte[] array, final int index) {
			return index;
		}

		@Override
		public boolean isSingleInteger() {
			return false;
		}

		@Override
		public long numberOfElements() {
			return Long.MAX_VALUE;
		}

		@Override
		public AbstractValueProduct fromLong(final long l) {
			return this;
		}
		
		@Override
		public AbstractValueProduct fromDouble(final double d) {
		    	return this;
		}

		@Override
		public AbstractValueProduct fromInterval(final Interval i, final PlcVariable var) {
			return this;
		}
		
		@Override
		public AbstractValueProduct fromFloatInterval(final FloatInterval l) {
		    return this;
		}

		@Override
		public AbstractValueProduct fromBitSet(final BitSet i, final PlcVariable var) {
			return this;
		}
		
		@Override
		public AbstractValueProduct fromValueSet(final ValueSet i, final PlcVariable var) {
			return this;
		}

		@Override
		public AbstractValueProduct fromFloatIntervalSet(final FloatIntervalSet l) {
			return this;
		}

		@Override
		public AbstractValueProduct fromIntervalSet(final IntervalSet l) {
			return this;
		}

		@Override
		public long toLong() {
			// Reached only when no component is a single integer; see the guard in
			// AbstractValueProduct.toLong.
			throw new AssertionError();
		}

		@Override
		public double toDouble() {
			throw new AssertionError();
		}

		@Override
		public Ternary toTernary() {
			return Ternary.MAYBE;
		}

		@Override
		public AbstractValueProduct getTopElement(final PlcVariable var) {
			return this;
		}

		@Override
		public AbstractValueProduct getTopElement(final PlcType type) {
			return this;
		}

		@Override
		public AbstractValueProduct getBottomElement(final PlcVariable var) {
			return this;
		}

		@Override
		public boolean isTopElement(final PlcType type) {
			return true;
		}

		@Override
		public AbstractValueProduct restrict(final boolean signed, final int bits) {
			return this;
		}
		
		@Override
		public PlcSplitter refine(Predicate refinement, RefineReason reason) {
			return null;
		}

		@Override
		public PlcSplitter toSplitter(PlcVariable var, Predicate refinement, RefineReason reason) {
			return null;
		}


		@Override
		public AbstractValueProduct unary_operation(final AbstractOperation.OP1 op) {
			return this;
		}

		@Override
		public AbstractValueProduct binary_operation(final AbstractValueProduct b, final AbstractOperation.OP2 op) {
			// Returning the terminator keeps the result list's length equal to the operand's.
			return this;
		}
		
		@Override
		public String toString() {
			return "nil";
		}

		@Override
		public String prettyPrintValue(PlcType type) {
			// Printed only when every component was top for the type.
			return "*";
		}
		@Override
		protected AbstractValue getFalse() {
			return this;
		}
		@Override
		protected AbstractValue getTrue() {
			return this;
		}
		@Override
		public AbstractValue getBottomElement() {
			return this;
		}
		@Override
		public Interval toInterval() {
			return Interval.getConstFull();
		}
		@Override
		public FloatInterval toFloatInterval() {
		    	return FloatInterval.getConstFull();
		}
		@Override
		public ValueSet toValueSet() {
			return new ValueSet();
		}
		@Override
		public BitSet toBitSet() {
			return null;
		}
		@Override
		public PlcOperand toPlcOperand() {
			return null;
		}
		@Override
		public boolean isSingleFloat() {
			return false;
		}

		@Override
		public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b) {
			return b.binary_operation(this, op);
		}
		
		@Override
		public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op) {
			return b.binary_operation(op, this);
		}

		@Override
		public Nil binary_operation(AbstractOperation.OP2 op, Nil b) {
			// Forwards with the roles swapped; the overload it reaches returns the terminator.
			return b.binary_operation(this, op);
		}


	}

	@Override
	public boolean isSingleFloat() {
		if (car.isSingleFloat() || cdr.isSingleFloat()) return true;
		else return false;
	}

	@Override
	public boolean isSingleInteger() {
		// One single-integer component is enough. This makes toLong succeed and lets
		// binary_operation collapse the whole product to that integer.
		if (car.isSingleInteger() || cdr.isSingleInteger()) return true;
		else return false;
	}

}
