/*
 * Represents a 64-bit integer abstractly as two masks. A set bit in known fixes that bit to the
 * matching bit of value. An unknown bit stands for any value (top) when its value bit is 0, and
 * for no value (nil) when it is 1. Longs, intervals and stored bytes are turned into this form.
 * When both operands are fully known, operations run on concrete longs through AbstractOperation;
 * otherwise per-bit formulas keep whatever can still be known. Float inputs and untracked
 * operations fall back to the all-unknown constant, and the typed binary_operation evaluates its
 * argument op this.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.intervalsets.FloatIntervalSet;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;
import arcade.util.BitUtil;

/**
 * Abstract value class BitSet.
 */
public class BitSet extends AbstractValue {

	private static final long ALL = 0xFFFFFFFFFFFFFFFFL;
	private static final long NONE = 0L;
	
	/**
	 * Bit i set means bit i of value is a fixed 0 or 1; clear means bit i of value only marks top
	 * (0) or nil (1).
	 */
	private final long known;
	private final long value;
        /**
         * Every bit unknown with value bit 0, the 64-bit top, returned wherever a result cannot be
         * tracked.
         */
        private static final BitSet constFull = new BitSet(NONE, NONE);

	/**
	 * A concrete number: every bit known.
	 */
	public BitSet(long v) {
		value = v;
		known = ALL;
	}

	/**
	 * Arguments are value first, then known, the reverse of the field order; swapping them turns,
	 * say, a fully known zero into all-top.
	 */
	private BitSet(long v, long k) {
		known = k;
		value = v;
	}

        @Override
	public AbstractValue fromLong(long l) {
		return new BitSet(l);
	}

        @Override
	public AbstractValue fromInterval(Interval i, PlcVariable var) {
            // Keeps the bits above the highest bit where the bounds differ; e.g. [4,7]: 7^4=3,
            // c=2, k=~3, v=4, so bits 2 and up are known as 1 followed by zeros, and bits 1..0 are
            // top; equal bounds give c=0 and a fully known value.
            long numberOfElements = i.numberOfElements();
            if(numberOfElements>0){
                long c = Long.highestOneBit(i.getUpperBound() ^ i.getLowerBound());
                long k = c == 0L ? ALL : ~(c | (c - 1));
                long v = i.getUpperBound() & k;

                return new BitSet(v, k);

            } else {
                // An empty interval yields top for the variable's width, not bottom.
                return getTopElement(var);
            }
	}

        @Override
        public AbstractValue fromIntervalSet(IntervalSet is) {
            return constFull;
        }

        @Override
        public AbstractValue fromDouble(double d) {
            return constFull;
        }

        @Override
        public AbstractValue fromFloatInterval(FloatInterval l) {
            return constFull;
        }

        @Override
        public AbstractValue fromFloatIntervalSet(FloatIntervalSet fis) {
            return constFull;
        }



        @Override
	public Ternary toTernary() {
		// Only bit 0 decides the truth value; higher bits are ignored.
		if ((known & 1L) == 1L)
			if ((value & 1L) == 1L)
				return Ternary.TRUE;
			else
				return Ternary.FALSE;
		else
		if ((value & 1L) == 1L)
			return Ternary.NIL;
		else
			return Ternary.MAYBE;
	}

        @Override
	public AbstractValue getTopElement(PlcVariable var) {
		// Bits above the width are known zero and the width's own bits are top; e.g. 8 bits gives
		// known 0xFFFFFFFFFFFFFF00.
		return new BitSet(NONE, ALL << var.getBitSize());
	}
        @Override
	public AbstractValue getTopElement(PlcType type) {
		return new BitSet(NONE, ALL << type.getBitSize());
	}
        @Override
	public boolean isTopElement(PlcType type) {
            // Without a type, all 64 bits must be top.
            if (type==null){
                if (known == NONE && value == NONE)
			return true;
		else
			return false;
            } else {
		

		// Only the low width bits are checked, so known bits above the width do not stop a value
		// counting as top.
		long mask = ~(ALL << type.getBitSize());

		if ((known & mask) == NONE && (value & mask) == NONE)
			return true;
		else
			return false;
            }
	}
        @Override
	public AbstractValue getBottomElement(PlcVariable var) {
		// The low width bits become nil, which isBottomElement detects; the bits above read as
		// known ones.
		return new BitSet(ALL, ALL << var.getBitSize());
	}
	
        @Override
	public boolean isBottomElement() {
		// A single nil bit anywhere makes the whole value bottom.
		final long unknown = ~known;

		if ((unknown & value) != NONE)
			return true;
		else
			return false;
	}

        @Override
	public int getStorageByteCount() {
		// Eight bytes of value followed by eight bytes of known, matching load and store.
		return 16;
	}

        @Override
        public long numberOfElements() {
            // Counts 2 to the number of unknown bits, nil bits included; e.g. known ~3 leaves two
            // unknown bits, giving 4.
            if(known == NONE)
                return Long.MAX_VALUE;
            else
                return 1L<<BitUtil.popCount(~known);
        }

        @Override
	public AbstractValue load(byte[] array, int index, PlcVariable var) {
            // Reads sixteen big-endian bytes from index, value first and then known, the layout
            // store writes.
            long tempValue = 0L;
            long tempKnown = ALL;

            for (int i = 0; i < 8; i++) {
                    tempValue <<= 8;
                    tempValue |= (long) (array[index++] & 0xFF);
            }

            for (int i = 0; i < 8; i++) {
                    tempKnown <<= 8;
                    tempKnown |= (long) (array[index++] & 0xFF);
            }

            // Bits above the variable's width are forced known whatever was stored.
            tempKnown |= (ALL << var.getBitSize());

            if(var.getElementaryType().isSigned()){
                tempValue = BitUtil.signExtend(tempValue, 64);
            }
            return new BitSet(tempValue, tempKnown);
	}

        @Override
	public int store(byte[] array, int index) {
            // Writes value then known, most significant byte first, and returns the index just
            // past the sixteen bytes.
            long tempValue = value;
            long tempKnown = known;

            for(int i=56; i>=0; i-=8)
                    array[index++] =  (byte)(tempValue>>>i);

            for(int i=56; i>=0; i-=8)
                    array[index++] =  (byte)(tempKnown>>>i);

            return index;
	}

        @Override
	public AbstractValue restrict(boolean signed, int bits) {
		// Widths of 64 or more leave nothing to cut away.
		if (bits >= 64) return this;
		// E.g. bits=8 turns value 0x1234 into 0x34.
		long newvalue = value & ~(ALL << bits);
		long newknown;

		if (signed) {
			// Signed: the known bits above the width are cleared first, then value and known are
			// both sign-extended through BitUtil at this width.
			newknown = known & ~(ALL << bits);
			/* signExtend */
			newvalue = BitUtil.signExtend(newvalue, bits);
			newknown = BitUtil.signExtend(newknown, bits);
		} else {
			// Unsigned: the bits above the width become known, and since value was masked they
			// read as zero.
			newknown = known | ALL << bits;
		}

		return new BitSet(newvalue, newknown);
	}

        @Override
	public long toLong() {
		// The assertion is checked only when assertions are enabled; otherwise the raw value is
		// returned, marker bits included.
		assert known == ALL;
		return value;
	}

        @Override
	public double toDouble() {
            throw new AssertionError();
	}

        @Override
	public AbstractValue unary_operation(AbstractOperation.OP1 op) {
		// Nil operands go to the shared nil handling before any bit logic.
		if (isBottomElement())
                    return genericNilHandlingUnaryOperation(op, this);

                if(op == AbstractOperation.OP1.INT_TO_REAL) {
                    return constFull;
                }

                // Fully known operands are computed exactly on the concrete long.
                if(isSingleInteger()){
                    long newvalue = AbstractOperation.unary_operation(op, toLong());
                    return new BitSet(newvalue);
                } else switch (op) {
                    case NEG:
                        return constFull;
                    case LNOT:
                        // Only bit 0 survives: a known bit 0 flips (known 1 becomes known 0), an
                        // unknown one keeps its top or nil marker, and bits 1..63 become known
                        // zero.
                        return new BitSet((value ^ known) & 1L, 0xFFFFFFFFFFFFFFFEL | (known & 1L));
                    case BNOT:
                        // XOR with known flips each known bit and leaves unknown bits, and so
                        // their markers, unchanged.
                        return new BitSet(value ^ known, known);
                    case MIN:
                        return constFull;
                    case MAX:
                        return constFull;
                    case TRUNC:
                    case CEIL:
                    case FLOOR:
                    case ROUND:
                        // Rounding leaves an integer unchanged, so the value is returned as is.
                        return this;
                    case INT_TO_REAL:
                        return constFull;
                    case REAL_TO_INT:
                        return this;
                    default:
                        throw new AssertionError();
            }
	}

        @Override
	public BitSet binary_operation(final BitSet b, final AbstractOperation.OP2 op) {
            // bit0 is the receiver and the right operand; bit1, the argument, is the left operand,
            // as the concrete call below passes it first.
            final BitSet bit0 = this, bit1 = b;
            // Past this check neither operand has a nil bit.
            if (bit0.isBottomElement() || bit1.isBottomElement())
                return (BitSet) genericNilHandlingBinaryOperation(b, op, this);

            // Exact evaluation also needs op.singleResult(); other operators fall to the per-bit
            // cases below.
            if(bit0.isSingleInteger() && bit1.isSingleInteger() && op.singleResult()){
                long newvalue = AbstractOperation.binary_operation(bit1.toLong(), op, bit0.toLong());
                return new BitSet(newvalue);
            } else switch (op) {
                case ADD:
                case SUB:
                case MUL:
                case DIV:
                case MOD:
                    // Carries cross bit positions, so arithmetic on partly known values is not
                    // tracked and gives top.
                    return constFull;
                case AND:
                    {
                        /* zero and <anything> -> zero
                         * one and one -> one
                         * one and <anything> -> <anything>
                         */
                        long newvalue = bit0.value & ~bit0.known | bit1.value & ~bit1.known | bit0.value & bit1.value;
                        long newknown = ~bit0.value & ~bit1.value & bit0.known | ~bit0.value & ~bit1.value & bit1.known | bit0.known & bit1.known;
                        return new BitSet(newvalue, newknown);
                    }
                case OR:
                    {
                        /* one or <anything> -> one
                         * zero or zero -> zero
                         * zero or <anything> -> <anything>
                         */
                        long newvalue = bit0.value | bit1.value;
                        // E.g. a known 1 OR a top bit gives value 1 and known through v0&~v1&k0, a
                        // known 1.
                        long newknown = bit0.value & ~bit1.value & bit0.known | ~bit0.value & bit1.value & bit1.known | bit0.known & bit1.known;
                        return new BitSet(newvalue, newknown);
                    }   
                case XOR:
                    {
                        // The result bit is known only when both inputs are, and then equals their
                        // XOR.
                        long newvalue = ((bit0.value ^ bit1.value) & bit1.known & bit0.known) |
                                        (bit0.value & ~bit0.known) | (bit1.value & ~bit1.known);
                        long newknown = bit1.known & bit0.known;
                        return new BitSet(newvalue, newknown);
                    }
                case EQ:
                    {
                        // Equal fully known values are true.
                        if (bit1.known == ALL && bit0.known == ALL && bit1.value == bit0.value) {
                            return new BitSet(1L, ALL);
                        }

                        /* Check for a bit which is known to be different. */
                        long bothKnown = bit1.known & bit0.known;
                        // E.g. values 1* and 0* (bit 1 known in both but different) can never be
                        // equal, so false.
                        if ((bothKnown & bit1.value) != (bothKnown & bit0.value)) {
                            return new BitSet(0L, ALL);
                        }

                        /* <anything> eq <anything> -> <anything> */
                        break;

                    }
                case GT:
                case GE:
                case FEQ:
                case FGT:
                case FGE:
                    /* <anything> gt <anything> -> <anything>
                     * <anything> ge <anything> -> <anything>
                     * <anything> feq <anything> -> <anything>
                     * <anything> fgt <anything> -> <anything>
                     * <anything> fge <anything> -> <anything>
                     */
                    break;
                case JOIN:
                case WIDEN:
                case NARROW:
                    {
                        /* join of two bit sets. */
                        long newvalue = bit0.value & bit1.value;
                        long newknown = (bit0.value & ~bit0.known & bit1.known) | (bit0.value & bit1.value & bit1.known) |
                                        (bit0.value & bit0.known & bit1.value) | (bit0.known & bit1.value & ~bit1.known)  |
                                        (~bit0.value & bit0.known & ~bit1.value & bit1.known);
                        return new BitSet(newvalue, newknown);
                    }
                case MEET:
                    {
                        /* meet of zero and one -> nil
                         * meet of one and one -> one
                         * meet of zero and zero -> zero
                         */
                        long newvalue = bit0.value | bit1.value;
                        long newknown = (bit0.known & ~bit1.value & ~bit1.known) | (~bit0.value & bit0.known & ~bit1.value) |
                                        (~bit0.value & ~bit1.value & bit1.known) | (~bit0.value & ~bit0.known & bit1.known) |
                                        (bit0.value & bit1.value & bit0.known & bit1.known);
                        return new BitSet(newvalue, newknown);
                    }
                case SUBSETEQ:
                    {
                        // Bits where the left operand's set lies inside the right one's: the right
                        // is top, the left is nil, both known equal, or one known side against a
                        // top or nil partner that fits.
                        long ones = (~bit0.value & ~bit0.known) | (bit1.value & ~bit1.known) |
                                    (~bit1.value & bit1.known & ~bit0.value) | (bit0.known & bit0.value & bit1.value);
                        // The test holds only if every one of the 64 bits agrees.
                        if (ones == ALL)
                             return new BitSet(1L, ALL);

                        // Bits that prove the left set is not inside the right: known 1 against
                        // known 0, known 0 against a 1 or nil, or a nil right side facing a
                        // non-nil left.
                        long zeros = (bit1.value & bit1.known & ~bit0.value & bit0.known)|
                                     (~bit1.value & bit1.known & bit0.value) | (bit0.value & ~bit0.known & ~bit1.value) |
                                     (bit0.value & ~bit0.known & bit1.known);
                        if (zeros != 0)
                            return new BitSet(0L, ALL);
                        else
                            return new BitSet(NONE, ALL);
                    }
                default:
                    throw new AssertionError();
            }
            // Reached by undecided EQ and by every ordered or float comparison.
            return constFull;
	}

        @Override
	public String toString() {
		// Fully unknown prints as a single star.
		if (known == NONE)
			return "*";

		StringBuilder builder = new StringBuilder();
		/* Skip leading bits that repeat the sign bit. */
		boolean pivot = (known & (1L << 63)) == 0L ? true : false;
		boolean pivotValue = (value & (1L << 63)) == 0L ? true : false;
		int i;
		// Stops at the first bit from 62 down to 1 that differs from bit 63 in known or value;
		// e.g. fully known 5 stops at bit 2 and prints 101, and fully known 0 prints 0.
		for (i = 63 - 1; i >= 1; i--)
			if (((known & (1L << i)) == 0L ? true : false) != pivot)
				break;
			else if (((value & (1L << i)) == 0L ? true : false) != pivotValue)
				break;

		for (; i >= 0; i--) {
			if ((known & (1L << i)) == 0L) {
				// An unknown bit prints as '.' if nil and '*' if top.
				builder.append((value & (1L << i)) != 0L ? '.' : '*');
			} else {
				builder.append((value & (1L << i)) != 0L ? '1' : '0');
			}
		}

		return builder.toString();
	}

        @Override
	public String prettyPrintValue(PlcType type) {
		if (isTopElement(type))
			return "*";

		StringBuilder builder = new StringBuilder();

		// Prints exactly the type's width, most significant bit first, with the same symbols as
		// toString.
		for (int i = type.getBitSize() - 1; i >= 0; i--) {
			if ((known & (1L << i)) == 0L) {
				/* unknown */
				builder.append((value & (1L << i)) != 0L ? '.' : '*');
			} else {
				/* known */
				builder.append((value & (1L << i)) != 0L ? '1' : '0');
			}
		}

		return builder.toString();
	}

        @Override
        protected AbstractValue getTrue() {
            // Bit 0 set and every bit known, the concrete 1.
            return new BitSet(1,ALL);
        }
        @Override
        protected AbstractValue getFalse() {
            return new BitSet(0,ALL);
        }
        @Override
        public AbstractValue getBottomElement() {
            // Every bit unknown with value bit 1, so nil at every position.
            return new BitSet(ALL,NONE);
        }

        @Override
        public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b) {
            // Calls the other value's typed overload with this as argument, which evaluates this
            // op b.
            return b.binary_operation(this, op);
        }
        @Override
        public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op) {
            // Evaluates b op this.
            return b.binary_operation(op, this);
        }
        @Override
        public BitSet binary_operation(AbstractOperation.OP2 op, BitSet b) {
            return b.binary_operation(this, op);
        }

        
        /**
         * Sets only bit 0, the one toTernary reads; NIL marks bit 0 with value 1 and no known
         * bits.
         */
        private static BitSet fromTernary(Ternary t){
            switch(t){
                case FALSE: return new BitSet(NONE,(long) 1);
                case TRUE: return new BitSet(1,(long) 1);
                case MAYBE: return new BitSet(NONE,NONE);
                case NIL:
                default: return new BitSet(1,NONE);
            }
        }

        private static void doSingleTest(AbstractValue av1, AbstractOperation.OP2 op, AbstractValue av2, Ternary result){
            // An assert, so the test is skipped unless assertions are enabled.
            assert av1.binary_operation(op,av2).toTernary() == result : av1 + op.toString() + av2 + " is " +av1.binary_operation(op,av2).toTernary() + " but should be " +result;
        }

        private static void doTest(Ternary[] test, AbstractOperation.OP2 op){
            // Each triple is left, right, expected; both orders are checked, so each tested
            // operator is treated as commutative.
            for (int i=0; i<test.length; i+=3){
                AbstractValue op1 = fromTernary(test[i]);
                AbstractValue op2 = fromTernary(test[i+1]);

                doSingleTest(op1, op, op2, test[i+2]);
                doSingleTest(op2, op, op1, test[i+2]);
            }
              
        }

        /**
         * Test of BitSet logic operations.
         */
        public static void tests() {
            Ternary I = Ternary.TRUE,
                    O = Ternary.FALSE,
                    T = Ternary.NIL,
                    B = Ternary.MAYBE;

            Ternary[] testAND={ I,I,I,
                                O,O,O,
                                T,T,T,
                                B,B,B,
                                I,O,O,
                                B,O,O,
                                B,I,B,
                                B,T,T,
                                T,I,T,
                                T,O,T
                              };

            Ternary testOR[]={  I,I,I,
                                O,O,O,
                                T,T,T,
                                B,B,B,
                                I,O,I,
                                B,O,B,
                                B,I,I,
                                B,T,T,
                                T,I,T,
                                T,O,T
                             };

            Ternary testMEET[]={I,I,I,
                                O,O,O,
                                T,T,T,
                                B,B,B,
                                I,O,T,
                                B,O,O,
                                B,I,I,
                                B,T,T,
                                T,I,T,
                                T,O,T
                               };

            Ternary testJOIN[]={I,I,I,
                                O,O,O,
                                T,T,T,
                                B,B,B,
                                I,O,B,
                                B,O,B,
                                B,I,B,
                                B,T,B,
                                T,I,I,
                                T,O,O
                               };
            
            // Each operator's table is run separately.
            doTest(testAND, AbstractOperation.OP2.AND);
            doTest(testOR, AbstractOperation.OP2.OR);
            doTest(testMEET, AbstractOperation.OP2.MEET);
            doTest(testJOIN, AbstractOperation.OP2.JOIN);
        }

        @Override
        public boolean isSingleFloat() {
            return false;
        }

        @Override
        public boolean isSingleInteger() {
            // A single integer requires every one of the 64 bits to be known.
            if(known == ALL)
                return true;
            else
                return false;
        }
}
