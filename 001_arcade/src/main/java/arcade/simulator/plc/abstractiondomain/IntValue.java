/*
 * Holds one concrete 64-bit integer for the simulator's abstraction domain and stores it as eight
 * big-endian bytes. load rebuilds a value from those bytes, and store writes them back and returns
 * the next free index. Arithmetic goes through AbstractOperation and returns new IntValues. When
 * the other operand's type is unknown, the untyped binary overloads pass this value to that
 * operand, so its concrete type picks the matching overload. Several top and bottom lattice
 * queries throw.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.util.BitUtil;

public class IntValue extends AbstractConcreteValue {
	private final long value;
	
	public IntValue(final long _value) {
		value = _value;
	}
	
	@Override
	public int getStorageByteCount() {
		return 8;
	}

	@Override
	public AbstractValue load(final byte[] array, final int index, final PlcVariable var) {
		long temp = 0;
		// Reads array[index] to array[index+7], most significant byte first, so the bytes 00 00 00
		// 00 00 00 01 00 give 256.
		for (int i = index; i < index+8; i++) {
			temp <<= 8;
			temp |= (array[i] & 0xFF);
		}
		if (var.getElementaryType().isSigned()) {
			temp = BitUtil.signExtend(temp, 64);
		}
		return new IntValue(temp);
	}

	@Override
	public int store(final byte[] array, int index) {
		long temp = value;
		// Counting i down from 7 writes the high byte first, the same order load reads, so a store
		// followed by a load gives back the same value.
		for (int i = 7; i >= 0; i--) {
			array[index++] = (byte) (temp >>> (i*8));
		}
		return index;
	}

	@Override
	public long numberOfElements() {
		return 1;
	}

	@Override
	public long toLong() {
		return value;
	}

	@Override
	public double toDouble() {
		throw new AssertionError();
	}

	@Override
	public Ternary toTernary() {
		// Only bit 0 decides the result: 2 gives FALSE and 3 gives TRUE.
		switch ((int) (value & 0x0000000000000001)) {
		case 0:  return Ternary.FALSE;
		default: return Ternary.TRUE;
		}
	}

	@Override
	public AbstractValue getTopElement(final PlcVariable var) {
		throw new AssertionError();
	}

	@Override
	public AbstractValue getTopElement(final PlcType type) {
		throw new AssertionError();
	}

	@Override
	public boolean isTopElement(final PlcType type) {
		return false;
	}

	@Override
	public AbstractValue getBottomElement(final PlcVariable var) {
		throw new AssertionError();
	}

	@Override
	public boolean isBottomElement() {
		return false;
	}

	@Override
	public AbstractValue restrict(final boolean signed, final int bits) {
		// The bits >= 64 guard is needed because Java masks shift counts, so 1L << 64 equals 1.
		// For example, value 300 with bits 8 keeps 44.
		long result = bits >= 64 ? value : value & ((1L << bits)-1);
		if (signed) {
			result = BitUtil.signExtend(result, bits);
		}
		return new IntValue(result);
	}

	@Override
	public AbstractValue unary_operation( final AbstractOperation.OP1 op) {
		// INT_TO_REAL is the one operation that produces a FloatValue.
		if (op == AbstractOperation.OP1.INT_TO_REAL) {
			return new FloatValue(value);
		}
		return new IntValue(AbstractOperation.unary_operation(op, value));
	}


	@Override
	public IntValue binary_operation( final IntValue b, final AbstractOperation.OP2 op) {
		// Here b is the left operand: a call a.binary_operation(op, b) becomes
		// b.binary_operation(a, op), so AbstractOperation receives left, op, right.
		return new IntValue(AbstractOperation.binary_operation(b.value, op, value));
	}
	
	@Override
	public String toString() {
		return "" + value;
	}

	@Override
	public String prettyPrintValue(final PlcType type) {
		return prettyPrintSingleValue(type, value);
	}

	@Override
	protected AbstractValue getTrue() {
		return new IntValue(1);
	}

	@Override
	protected AbstractValue getFalse() {
		return new IntValue(0);
	}

	@Override
	public AbstractValue getBottomElement() {
		// Unlike getBottomElement(var), this prints a notice and returns zero instead of throwing.
		System.out.println("getBottomElement() not possible for class " + getClass());
		return new IntValue(0);
	}

	@Override
	public AbstractValue binary_operation(final AbstractOperation.OP2 op, final AbstractValue b) {
		return b.binary_operation(this, op);
	}

	@Override
	public AbstractValue binary_operation(final AbstractValue b, final AbstractOperation.OP2 op) {
		return b.binary_operation(op, this);
	}

	@Override
	public IntValue binary_operation( final AbstractOperation.OP2 op, final IntValue b) {
		return b.binary_operation(this, op);
	}

	@Override
	public boolean isSingleFloat() {
		return false;
	}

	@Override
	public boolean isSingleInteger() {
		return true;
	}
}
