/*
 * Serializes interval values with a one-byte tag for integer or float, followed by subclass data,
 * and converts other abstract domains into integer or float intervals. Most conversions
 * over-approximate: sets collapse to their min-to-max hull, and float interval sets become the
 * full float range.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.intervalsets.FloatIntervalSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;

public abstract class AbstractInterval extends arcade.simulator.plc.abstractiondomain.AbstractValue {

	/**
	 * Tag byte values written by store and read by load. They must stay distinct and match between
	 * the two.
	 */
	protected static final byte INTEGER_TYPE = 0;
	protected static final byte FLOAT_TYPE = 1;
	
	protected abstract byte getType();
	
	@Override
	public int getStorageByteCount() {
		return 1;
	}
	
	/**
	 * Writes the tag at index, then lets the subclass write its payload right after it. The
	 * returned index comes from innerStore.
	 */
	@Override
	public final int store(byte[] array, int index) {
		array[index] = getType();
		index++;
		return innerStore(array, index);
		
	}
	
	protected abstract int innerStore(byte[] array, int index);

	@Override
	public AbstractValue load(byte[] array, int index, PlcVariable var) {
		// The tag decides which class reads the payload. Any other byte, for example from a
		// misaligned index, throws AssertionError.
		byte type = array[index];
		index++;
		switch (type)
		{
		case INTEGER_TYPE:
			return Interval.classLoad(array, index);
		case FLOAT_TYPE:
			return FloatInterval.classLoad(array, index);
		default:
			throw new AssertionError();
		}
	}

	@Override
	protected AbstractValue getTrue() {
		return Interval.getConstTrue();
	}

	@Override
	protected AbstractValue getFalse() {
		return Interval.getConstFalse();
	}
	
	@Override
	public final AbstractValue fromFloatInterval(final FloatInterval l) {
		return l;
	}
	
	@Override
	public final AbstractValue fromLong(final long l) {
		return new Interval(l, l, false, false);
	}
	
	@Override
	public AbstractValue fromFloatIntervalSet(final FloatIntervalSet fis) {
		// Any float interval set, however precise, becomes the full float interval.
		return FloatInterval.getConstFull();
	}
	
	@Override
	public AbstractValue fromDouble(final double d) {
		return new FloatInterval(d, d, false, false);
	}

	@Override
	public final AbstractValue fromInterval(Interval i, PlcVariable var) {
		return i;
	}
	
	@Override
	public AbstractValue fromInterval(Interval i, PlcType type) {
		return i;
	}

	@Override
	public AbstractValue fromIntervalSet(IntervalSet is) {
		// Bottom maps to the empty interval. Otherwise the gaps are filled: for example, {1..3,
		// 7..9} gives [1, 9].
		if (is.isBottomElement())
			return Interval.getConstNil();
		long lb = is.unary_operation(AbstractOperation.OP1.MIN).toLong();
		long ub = is.unary_operation(AbstractOperation.OP1.MAX).toLong();
		return new Interval(lb, ub, false, false);
	}

	@Override
	public AbstractValue getTopElement(PlcType type) {
		if (type.getElementaryType().isAnyReal())
			return FloatInterval.getConstFull();
		int size = type.getBitSize();
		boolean sign = type.getElementaryType().isSigned();
		// At 64 bits the shift would overflow a long, so the full interval is used. Example:
		// signed 8-bit gives [-128, 127], and unsigned 8-bit gives [0, 255].
		if (size >= 64) {
			return Interval.getConstFull();
		}
		else if (sign) {
			return new Interval(-(1l<<(size-1)), (1l<<(size-1))-1 , false, false);
		}
		else {
			return new Interval(0, (1l<<size)-1 , false, false);
		}
	}

	@Override
	public final AbstractValue getTopElement(PlcVariable var) {
		return getTopElement(var.getType());
	}

	@Override
	public final AbstractValue fromValueSet(ValueSet i, PlcVariable var) {
		// Top maps to Interval.getConstFull rather than the type-bounded range that getTopElement
		// gives. Otherwise the set's minimum and maximum bound the interval.
		if (i.isTopElement(var.getType()))
			return Interval.getConstFull();
		AbstractValue max = i.unary_operation(AbstractOperation.OP1.MAX);
		AbstractValue min = i.unary_operation(AbstractOperation.OP1.MIN);
		return new Interval(min.toLong(), max.toLong(), false, false);
	}

	@Override
	public final AbstractValue fromBitSet(BitSet i, PlcVariable var) {
		// Same hull rule as fromValueSet, applied to a bit set.
		if (i.isTopElement(var.getType()))
			return Interval.getConstFull();
		AbstractValue max = i.unary_operation(AbstractOperation.OP1.MAX);
		AbstractValue min = i.unary_operation(AbstractOperation.OP1.MIN);
		return new Interval(min.toLong(), max.toLong(), false, false);
	}

}
