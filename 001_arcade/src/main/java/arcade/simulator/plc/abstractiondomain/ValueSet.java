package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.intervalsets.FloatIntervalSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.PlcSplitterSingle;
import arcade.simulator.plc.splitter.PlcValueSetSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;
import arcade.util.ArrayUtil;
import arcade.util.BitUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ValueSet extends AbstractValue implements Iterable<Long>{
	
	/**
	 * Maximumnumber of elements to store
	 */
	
	private static final long threshold = 50;
	
	/**
	 * Do we want to store this in the statespace database?
	 */
	private static final boolean store = true;
	
	/**
	 * Constants to store various types of set
	 */
	private static final ValueSet constFull = new ValueSet(), constNil = new ValueSet(Ternary.NIL), constTrue = new ValueSet(1), constFalse = new ValueSet(0);
	
	/**
	 * Storage for this particular set
	 */
	private Set<Long> set;
	
	/**
	 * Construct a ValueSet representing the top element
	 */
	public ValueSet(){
		this.set = null;
	}
	
	/**
	 * Construct a ValueSet from the given set
	 * @param set
	 */
	public ValueSet(final Set<Long> set){
		this.set = set;
	}

	/**
	 * Construct a ValueSet containing only the single given value
	 */
	public ValueSet(final long value){
		start(value);
	}

	private void start(final long value) {
		this.set = new HashSet<Long>();
		set.add(value);
	}

	public ValueSet(final Ternary t) {
		switch (t){
		case NIL:
			this.set = new HashSet<Long>();
			break;
		case FALSE:
			start(0l);
			break;
		case TRUE:
			start(1l);
			break;
		case MAYBE:
			start(0l);
			set.add(1l);
			break;
		default:
			throw new AssertionError();
		}
	}

	@Override
	public long numberOfElements(){
		// Top reports Long.MAX_VALUE, so it is never treated as a single integer.
		if (set == null) return Long.MAX_VALUE;
		return set.size();
	}

	@Override
	public AbstractValue load(final byte[] array, int index, final PlcVariable var) {
		// A first byte of -1 marks the top element and -2 the empty set, so the first byte of a
		// stored count must never read as either. Otherwise a count n >= 1 is followed by n longs.
		// For {3, 7}, n = 2, the first value seeds the set and c = 1 more is read.
		if (array[index] == -1) return constFull;
		if (array[index] == -2) return constNil;
		long c = getLong(array, index) - 1;
		assert c >= 0; 
		index += 8;
		final ValueSet res = new ValueSet(getLong(array, index));
		index += 8;
		while (c-- > 0){
			res.set.add(getLong(array, index));
			index += 8;
		}
		return res;
	}

	@Override
	public int getStorageByteCount() {
		/* check for special cases first */
		if (set == null) return 1;
		if (set.size() == 0) return 1;
		/* otherwise, store everything */
		return 8 + 8 * set.size();
	}

	@Override
	public int store(final byte array[], int index) {
		/* check for special cases */
		if (set == null){
			array[index] = -1;
			return index + 1;
		}
		if (set.size() == 0){
			array[index] = -2;
			return index + 1;
		}
		index = putLong(array, index, set.size());
		for (final Long l: set){
			index = putLong(array, index, l);
		}
		return index;
	}
	private int putLong(final byte array[], int index, final long value){
		ArrayUtil.writeLongToByteArray(value, array, index);
		return index+8;
	}
	private long getLong(final byte array[], final int index){
		return ArrayUtil.readLongFromByteArray(array, index);
	}

	@Override
	public AbstractValue fromLong(final long l) {
		return new ValueSet(l);
	}

	@Override
	public AbstractValue fromDouble(final double d) {
		return constFull;
	}

	@Override
	public AbstractValue fromFloatInterval(final FloatInterval l) {
		return constFull;
	}

	@Override
	public AbstractValue fromIntervalSet(final IntervalSet is) {
		return constFull;
	}

	@Override
	public AbstractValue fromFloatIntervalSet(final FloatIntervalSet fis) {
		return constFull;
	}

	@Override
	public AbstractValue fromValueSet(final ValueSet i, final PlcVariable var) {
		return i;
	}

	@Override
	public long toLong() {
		// Valid only for a one-element set. Top would fail on the null set.
		assert set.size() == 1;
		return set.iterator().next();
	}

	@Override
	public double toDouble() {
		throw new AssertionError();
	}

	@Override
	public Ternary toTernary() {
		// A set equal to {1} answers TRUE and a set equal to {0} answers FALSE, whether or not it is
		// one of the shared constants.
		if (this == constTrue || (set != null && set.equals(constTrue.set))) return Ternary.TRUE;
		if (this == constFalse || (set != null && set.equals(constFalse.set))) return Ternary.FALSE;
		return Ternary.MAYBE;
	}

	@Override
	public PlcSplitter toSplitter(final PlcVariable var, final Predicate refinement, final RefineReason reason) {
		if (refinement.isFloatPivot()) return new PlcSplitterSingle(var, reason);
		/* in the top element case, use an untypedsingle splitter */
		if (isTopElement()) return new PlcSplitterSingle(var, reason);
		switch (refinement.getType()){
		case SINGLE_VALUE:
			return new PlcSplitterSingle(var, reason);
		case LESS_THAN:
		case LESS_EQUAL:
		case GREATER_THAN:
		case GREATER_EQUAL:
		case EQUALS:
			return new PlcValueSetSplitter(var, refinement, reason, this);
		default:
			throw new AssertionError();
		}
	}

	@Override
	public AbstractValue getTopElement(final PlcVariable var) {
		return constFull;
	}
	@Override
	public AbstractValue getTopElement(final PlcType type) {
		return constFull;
	}

	@Override
	public boolean isTopElement(final PlcType type) {
		return isTopElement();
	}
	private boolean isTopElement(){
		if (set == null) return true;
		return false;
	}

	@Override
	public AbstractValue getBottomElement(final PlcVariable var) {
		return constNil;
	}

	@Override
	public boolean isBottomElement() {
		// Top is never bottom. Only an empty set is.
		if (set == null) return false;
		if (set.size() == 0) return true;
		return false;
	}

	@Override
	public AbstractValue restrict(final boolean signed, final int bits) {
		if (set == null) return this;
		final Set<Long> result = new HashSet<Long>();
		for (final Iterator<Long> i = set.iterator(); i.hasNext(); ){
			// Keeps only the low bits, so values may collide and the set may shrink. With bits =
			// 8, 300 becomes 44.
			long value = i.next() & (bits >= 64 ? -1L : ((1L << bits)-1L));
			if (signed) value = BitUtil.signExtend(value, bits);
			result.add(value);
		}
		return new ValueSet(result);
	}

	@Override
	public ValueSet unary_operation(final OP1 op) {
		if (this.isBottomElement()) return (ValueSet)genericNilHandlingUnaryOperation(op, this);
		/* special case for INT_TO_REAL, which must return TOP */
		if (op == OP1.INT_TO_REAL) return constFull;
		/* case for single valued sets */
		if (this.isSingleInteger()){
			final long newvalue = AbstractOperation.unary_operation(op, this.toLong());
			return new ValueSet(newvalue);
		}
		switch (op){
		case NEG:
		case LNOT:
		case BNOT:
			return constFull;
		case MIN:
			if (this.set == null || this.set.size() == 0) return constFull;
			long min = Long.MAX_VALUE;
			// This returns the exact minimum of the finite set as a single value.
			for (final long l: set) min = Math.min(min, l);
			return new ValueSet(min);
		case MAX:
			if (this.set == null || this.set.size() == 0) return constFull;
			long max = Long.MIN_VALUE;
			for (final long l: set) max = Math.max(max, l);
			return new ValueSet(max);
		case TRUNC:
		case CEIL:
		case FLOOR:
		case ROUND:
			return this;
		case INT_TO_REAL:
			return constFull;
		case REAL_TO_INT:
			return this;
		default:
			return null;
		}
	}
	
	@Override
	public ValueSet binary_operation(final ValueSet b, final OP2 op) {
		if (this.isBottomElement() || b.isBottomElement()) return (ValueSet) genericNilHandlingBinaryOperation(b, op, this);
		/* case for single-valued sets */
		if (this.isSingleInteger() && b.isSingleInteger() && op.singleResult()){
			final long newvalue = AbstractOperation.binary_operation(b.toLong(), op, this.toLong());
			return new ValueSet(newvalue);
		}
		switch (op){
		case ADD:
			/* if the argument is the top element, the result must be the top element */
			if (isTopElement() || b.isTopElement()) return constFull;
			/* if the left argument is a single integer, add that value to each element of the right value set */
			if (isSingleInteger()){
				/* save the left value */
				final long singleValue = this.toLong();
				final Set<Long> newSet = new HashSet<Long>();
				for (final long l: b.set){
					// Overflow makes the result top. A value of 1 added to Long.MAX_VALUE gives
					// {*}.
					if ((singleValue > 0 && l > (Long.MAX_VALUE - singleValue)) || (singleValue < 0 && l < (Long.MIN_VALUE - singleValue))) return constFull;
					newSet.add(l+singleValue);
				}
				return new ValueSet(newSet);
			}
			/* if the right hand side is a single integer, add that value to each element of the left value set */
			if (b.isSingleInteger()){
				final long singleValue = b.toLong();
				final Set<Long> newSet = new HashSet<Long>();
				for (final long l: this.set){
					if ((singleValue > 0 && l > (Long.MAX_VALUE - singleValue)) || (singleValue < 0 && l < (Long.MIN_VALUE - singleValue))) return constFull;
					newSet.add(l+singleValue);
				}
				return new ValueSet(newSet);
			}
		// An ADD with neither side single falls through here and yields the top element.
		case SUB:
		case MUL:
		case DIV:
		case MOD:
		case AND:
		case OR:
		case XOR:
			return constFull;
		case EQ:
			// A possible match yields top, not constTrue, so only a certain mismatch is exact.
			if (this.isSingleInteger()) return this.contains(b, this.toLong())  ? constFull : constFalse;
			if (b.isSingleInteger()) return this.contains(this, b.toLong()) ? constFull : constFalse;
			final ValueSet r = intersect(b.set, this.set);
			if (r.set != null && r.set.size() == 0) return constFalse;
		// A non-empty intersection falls through and yields top.
		case GT:
		case GE:
		case FEQ:
		case FGT:
		case FGE:
			return constFull;
		case JOIN:
		// All three use plain union, so widening relies on the size threshold in join to stop
		// growth.
		case WIDEN:
		case NARROW:
			return join(b.set, this.set);
		case MEET:
			return intersect(b.set, this.set);
		case SUBSETEQ:
			if (subset(b.set, this.set)) return constTrue;
			return constFalse;
		default:
			throw new AssertionError();
		}
	}
	
	/**
	 * Does the set represented by a contain the given value?
	 */
	private boolean contains(final ValueSet a, final long value){
		// Top contains every value.
		if (a.set == null) return true;
		return a.set.contains(value);
	}
	
	@Override
	public String toString() {
		if (set == null) return "{*}";
		final List<Long> l = new ArrayList<Long>();
		l.addAll(set);
		Collections.sort(l);
		return "{"+ArrayUtil.join(l,", ")+"}";
	}
	
	@Override
	public String prettyPrintValue(final PlcType type) {
		if (set == null) return "{*}";
		final Object[] arr = set.toArray();
		Arrays.sort(arr);		
		final Vector<String> out = new Vector<String>();
		for (final Object o: arr) out.add(prettyPrintSingleValue(type, (Long)o));
		return "{"+ArrayUtil.join(out,", ")+"}";
	}
	
	/**
	 * Is the set a a subset of the set b?
	 */
	private static boolean subset(final Set<Long> a, final Set<Long> b){
		// Top contains everything, and top is never a subset of a finite set.
		if (b == null) return true;
		if (a == null) return false;
		return b.containsAll(a);
	}
	/**
	 * Return the intersection of the sets a and b.
	 */
	private static ValueSet intersect(final Set<Long> a, final Set<Long> b){
		// A null set is top, so meeting with top keeps the other side. The result shares that set
		// object.
		if (a == null) return new ValueSet(b);
		if (b == null) return new ValueSet(a);
		// Swaps so the copy starts from the smaller set.
		if (a.size() > b.size()) return intersect(b, a);
		final Set<Long> c = new HashSet<Long>();
		c.addAll(a);
		c.retainAll(b);
		return new ValueSet(c);
	}
	/**
	 * Return the join of the sets a and b.
	 */
	private static ValueSet join(final Set<Long> a, final Set<Long> b){
		// one or more of the values is the top element
		if (a == null || b == null) return constFull;
		if (a.size() > b.size()) return join(b, a);
		// Sizes are summed before duplicates are removed, so sets of 30 and 25 give top even when
		// they overlap.
		if (a.size() + b.size() > threshold) return constFull;
		final Set<Long> c = new HashSet<Long>();
		c.addAll(a);
		c.addAll(b);
		return new ValueSet(c);
	}
	
	/**
	 * Returns this set minus one value
	 */
	public ValueSet without(final long pivot) {
		// Not defined for top.
		assert set != null;
		final Set<Long> c = new HashSet<Long>();
		c.addAll(set);
		c.remove(pivot);
		return new ValueSet(c);
	}

	@Override
	protected AbstractValue getTrue() {
		return constTrue;
	}
	@Override
	protected AbstractValue getFalse() {
		return constFalse;
	}
	@Override
	public AbstractValue getBottomElement() {
		return constNil;
	}
	
	@Override
	public AbstractValue binary_operation(final OP2 op, final AbstractValue b) {
		/* swap arguments, because only ValueSets know about the structure */
		return b.binary_operation(this, op);
	}
	@Override
	public AbstractValue binary_operation(final AbstractValue b, final OP2 op) {
		/* swap arguments, because only ValueSets know about the structure */
		return b.binary_operation(op, this);
	}
	@Override
	public ValueSet binary_operation(final OP2 op, final ValueSet b) {
		/* swap arguments, because only ValueSets know about the structure */
		return b.binary_operation(this, op);
	}
	
	
	@Override
	public AbstractValue fromInterval(final Interval i, final PlcVariable var) {
		/* check to see if the interval is small enough to be stored in the value set */
		if (i.numberOfElements() < threshold) {
			final ValueSet returnSet = new ValueSet();
			// Replaces the null set left by the top constructor.
			returnSet.start(i.getLowerBound());
			for (long j = i.getLowerBound()+1; j<= i.getUpperBound(); j++) {
				returnSet.set.add(j);
			}
			return returnSet;
		} else {
			//maximum size of value set reached, return the top element
			return getTopElement(var);
		}
	}

	@Override
	public boolean isSingleFloat() {
		return false;
	}

	@Override
	public boolean isSingleInteger() {
		if (numberOfElements() == 1) return true;
		return false;
	}

	@Override
	public Iterator<Long> iterator() {
		// The top element has no values to iterate.
		assert set != null;
		return set.iterator();
	}

	

}
