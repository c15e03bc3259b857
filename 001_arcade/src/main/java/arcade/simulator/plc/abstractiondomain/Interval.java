/*
 * Models a set of PLC integer values as an inclusive long range [lower, upper], where upper <
 * lower means the empty (bottom) value and booleans are the ranges [0,0], [1,1] and [0,1]. Two
 * flags mark bounds that came from widening; arithmetic ORs them together and NARROW uses them to
 * decide which bound to tighten. Calls that take an AbstractValue swap their arguments to reach
 * binary_operation(Interval b, op), where b is the left operand and this is the right one.
 * innerStore writes 17 big-endian bytes after the parent's bytes, and classLoad reads the bound
 * and flag bytes back in the same order.
 */
package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.splitter.PlcIntervalSplitter;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.PlcSplitterSingle;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;

import java.math.BigInteger;

public class Interval extends AbstractInterval {
	/**
	 * MIN is one above Long.MIN_VALUE, so -MIN equals MAX and negating a bound that is at least
	 * MIN cannot overflow.
	 */
	public static final long MIN = Long.MIN_VALUE + 1;
	public static final long MAX = Long.MAX_VALUE;

	/**
	 * Both bounds are inclusive. Any pair with upper < lower counts as empty, not only the
	 * canonical [1, 0].
	 */
	private final long lower, upper;
	private final boolean lowerIsNegativeInfinity, upperIsPositiveInfinity;

	/**
	 * ADD and SUB test this object by identity, so an equal range built elsewhere does not take
	 * their shortcut.
	 */
	private static final Interval constFull = new Interval(Long.MIN_VALUE + 1, Long.MAX_VALUE, false, false);
	public static Interval getConstFull() {
		return constFull;
	}
	
	private static final Interval constTrue = new Interval(Ternary.TRUE);
	private static final Interval constFalse = new Interval(Ternary.FALSE);
	private static final Interval constMaybe = new Interval(Ternary.MAYBE);
	
	public static Interval getConstTrue() {
		return constTrue;
	}

	public static Interval getConstFalse() {
		return constFalse;
	}

	public static Interval getConstMaybe() {
		return constMaybe;
	}
	
	public static Interval getConstNil() {
		return constNil;
	}

	public static long getMinValue() {
		return Long.MIN_VALUE + 1;
	}
	
	public static long getMaxValue() {
		return Long.MAX_VALUE;
	}

	/**
	 * The empty range [1, 0] serves as bottom. It is the value that getBottomElement returns and
	 * that innerStore writes for any empty range.
	 */
	public static final Interval constNil = new Interval(Ternary.NIL);
	
	public static final Interval domain = Interval.constNil; // remember to update equality operations ^^
	
	final static private boolean correctRestrict = true;
	
	/**
	 * The bounds are not checked, so a caller may build an empty range directly by passing lower >
	 * upper.
	 */
	public Interval(long lower, long upper, boolean isLowestValue, boolean isHighestValue) {
		this.lower = lower;
		this.upper = upper;
		this.upperIsPositiveInfinity = isHighestValue;
		this.lowerIsNegativeInfinity = isLowestValue;
	}
	

	public Interval(Ternary t) {
		switch (t) {
		case NIL:
			this.lower = 1;
			this.upper = 0;
			this.upperIsPositiveInfinity = false;
			this.lowerIsNegativeInfinity = false;
			break;

		case FALSE:
			this.upper = 0;
			this.lower = 0;
			this.upperIsPositiveInfinity = false;
			this.lowerIsNegativeInfinity = false;
			break;

		case TRUE:
			this.upper = 1;
			this.lower = 1;
			this.upperIsPositiveInfinity = false;
			this.lowerIsNegativeInfinity = false;
			break;

		case MAYBE:
			this.lower = 0;
			this.upper = 1;
			this.upperIsPositiveInfinity = false;
			this.lowerIsNegativeInfinity = false;
			break;
			
		default:
			throw new AssertionError();
		}
	}

	/**
	 * The sum is 16 bytes for the two bounds, plus the parent's size, plus one packed flag byte.
	 * It must match what innerStore writes.
	 */
	@Override
	public final int getStorageByteCount() {
		int size = 0;
		size += 2 * Long.BYTES; // upper and lower bound
		size += super.getStorageByteCount(); // storage of the abstract value
		size += 1; // one byte for two boolean values
		
		return size;
	}

	@Override
	protected byte getType() {
		return 0;
	}
	
	@Override
	public long numberOfElements() {
		// For the full range, upper - lower + 1 would overflow, so Long.MAX_VALUE is returned
		// instead. For the empty [1, 0] the formula gives 0.
		if (lower == MIN && upper == MAX) {
			return Long.MAX_VALUE;
		}
		return upper - lower + 1;
	}

	/**
	 * Each bound is built by shifting 8 bits left and ORing in the next byte, most significant
	 * byte first. The next byte holds the lower flag in bit 0 and the upper flag in bit 1.
	 */
	protected static final AbstractValue classLoad(byte[] array, int index) {
		long tempLower = 0;
		long tempUpper = 0;
		
		for (int i = 0; i < Long.BYTES; i++) {
			tempLower <<= 8;
			tempLower |= (array[index++] & 0xFF);
		}
		
		for (int i = 0; i < Long.BYTES; i++) {
			tempUpper <<= 8;
			tempUpper |= (array[index++] & 0xFF);	
		}
		
		return new Interval(tempLower, tempUpper, (array[index] & 0x01) != 0, (array[index] & 0x02) != 0);	
	}
	

	@Override
	protected final int innerStore(byte[] array, int index) {
		long tempLower = lower, tempUpper = upper;
		
		// Every empty range is stored as [1, 0], so all empty values give the same bytes.
		if (upper < lower) {
			tempLower = 1;
			tempUpper = 0;
		}
		
		// The shift runs 56, 48, …, 0, which writes the most significant byte first, the order
		// classLoad expects.
		for (int i = (Long.BYTES - 1) * 8; i >= 0; i-=8) {
			array[index++] = (byte)(tempLower >>> i);	
		}
		
		for (int i = (Long.BYTES - 1) * 8; i >= 0; i-=8) {
			array[index++] = (byte)(tempUpper >>> i);	
		}
		
		byte booleanValues = (byte)((this.lowerIsNegativeInfinity ? (1 << 0) : 0) |
				(this.upperIsPositiveInfinity ? (1 << 1) : 0));
		
		array[index++] = booleanValues;
		
		return index;
	}

	@Override
	public long toLong() {
		// Only meaningful for a single value. With assertions off, a wider range silently yields
		// its lower bound.
		assert (lower == upper);
		return lower;
	}
	
	@Override
	public double toDouble() {
		throw new AssertionError();
	}
	
	/**
	 * Ranges other than [0,0], [1,1] and the empty ones map to MAYBE, including non-boolean ranges
	 * such as [5, 9].
	 */
	@Override
	public Ternary toTernary() {
		if (upper == 1 && lower == 1) {
			return Ternary.TRUE;
		}
		
		if (upper == 0 && lower == 0) {
			return Ternary.FALSE;
		}

		if (upper < lower) {
			return Ternary.NIL;
		}
		
		return Ternary.MAYBE;
	}
	
	@Override
	public PlcSplitter toSplitter(PlcVariable variable, Predicate refinement, RefineReason reason) {
		if (refinement.isFloatPivot()) {
			return new PlcSplitterSingle(variable, lower, upper, reason);
		}
		
		switch(refinement.getType()) {
		case SINGLE_VALUE:
			return new PlcSplitterSingle(variable, lower, upper, reason);

		case LESS_THAN:
		case LESS_EQUAL:
		case GREATER_THAN:
		case GREATER_EQUAL:
		case EQUALS:
			return new PlcIntervalSplitter(variable, refinement, reason, this);
			
		default:
			throw new AssertionError();
		}
	}

	@Override
	public Interval toInterval() {
		return this;
	}

	@Override
	public boolean isTopElement(PlcType type) {
		// With no type given, only the full long range [MIN, MAX] counts as top.
		if (type == null) {
			// this is a highly questionable case
			// but we need something here that works 
			// for intializing PLCVariable instances 
			// in an easy way...
			if (lower <= Long.MIN_VALUE + 1 &&
					upper >= Long.MAX_VALUE)
				return true;
			else 
				return false;
		}
		
		// A value is top if it covers the type's declared bounds or the whole long range.
		if ((lower <= type.lowerBound() &&
			 upper >= type.upperBound()) ||
			
		    (lower <= Long.MIN_VALUE + 1 &&
			 upper >= Long.MAX_VALUE))
			return true;
		else
			return false;
	}
	
	@Override 
	public AbstractValue getBottomElement (PlcVariable var) {
		return constNil;
	}

	@Override
	public boolean isBottomElement() {
		if (upper < lower) {
			return true;			
		} else {
			return false;
		}
	}
	
	/**
	 * Builds the range a type of the given width can hold. For example, signed 8 bits gives [-128,
	 * 127] and unsigned 8 bits gives [0, 255]. A value inside that range is returned unchanged;
	 * anything else becomes the whole type range with both flags set, not a clipped copy.
	 */
	@Override
	public AbstractValue restrict(boolean signed, int bits) {
		if (bits >= 64) return this;
		long newLower, newUpper;
		if (signed) {
			bits--;
			newLower = -(1L << bits);
			newUpper = (1L << bits) - 1;
		} else {
			newLower = 0;
			newUpper = (1L << bits) - 1;
		}
		if (newLower <= lower && newUpper >= upper) {
			return this;
		} else {
			return new Interval(newLower, newUpper, true, true);
		}
	}

	public long getUpperBound() {
		return upper;
	}

	public long getLowerBound() {
		return lower;
	}

	public boolean isLowerNegativeInfinity() {
		return lowerIsNegativeInfinity;
	}

	public boolean isUpperNegativeInfinity() {
		return upperIsPositiveInfinity;
	}
	
	@Override
	public AbstractValue unary_operation(AbstractOperation.OP1 op) {
		// An empty operand goes to the shared nil handling before any bounds are read.
		if (isBottomElement()) {
			return genericNilHandlingUnaryOperation(op, this);
		}

		// A single value is computed concretely and wrapped as a one-point range, or as a
		// one-point FloatInterval for INT_TO_REAL.
		if (isSingleInteger()) {
			if (op == AbstractOperation.OP1.INT_TO_REAL) {
				long newvalue = toLong();
				return new FloatInterval(newvalue, newvalue, false , false);
			} else {
				long newvalue = AbstractOperation.unary_operation(op, toLong());
				return new Interval(newvalue, newvalue, false , false);
			}
		}

		switch (op) {
		case NEG:
			// Negation swaps the bounds, so [-3, 7] becomes [-7, 3].
			return new Interval(-upper, -lower, false, false);

		// Only the three boolean ranges have an exact logical negation. Any other range gives the
		// full range.
		case LNOT:
			if (lower == 0 && upper == 0) {
				return constTrue;
			} else if (lower == 1 && upper == 1) {
				return constFalse;
			} else if (lower == 0 && upper == 1) {
				return constMaybe;
			} else {
				return constFull;
			}

		case BNOT:
			
			return constFull;

		case MIN:
			// nil handled before
			if (upper < lower) {
				return constNil;
			}
			return new Interval(lower, lower, false, false);

		case MAX:
			if (upper < lower) {
				return constNil;
			}
			return new Interval(upper, upper, false, false);

		// Rounding leaves an integer range as it is.
		case TRUNC:
		case CEIL:
		case FLOOR:
		case ROUND:
			return this;

		case INT_TO_REAL:
			return new FloatInterval(lower, upper, false, false);
			
		case REAL_TO_INT:
			return this;
			
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Adds without wrapping. limit is MIN_VALUE when s is non-negative and MAX_VALUE when s is
	 * negative, and overflow is all ones only when x and y share a sign that s lost. For MAX + 1,
	 * s wraps to MIN_VALUE, overflow is -1 and the result is MAX. A result of exactly
	 * Long.MIN_VALUE is raised to MIN, so results never fall below MIN.
	 */
	private static long saturatedAdd(long x, long y) {
		long s = x + y;
		long limit = Long.MIN_VALUE ^ (s >> (Long.SIZE - 1)); // saturation bound opposite to the sign of s
		long overflow = ((x ^ s) & ~(x ^ y)) >> (Long.SIZE - 1); //  0 when ok, -1  when overflow
		long result = (limit ^ s) & overflow ^ s;
		if (result == Long.MIN_VALUE) {
			return Long.MIN_VALUE + 1;
		} else {
			return result;
		}
	}

	private static long saturatedSub(long x, long y) {
		// When y is MIN, x - y overflows for every x >= 0, so those results are pinned to MAX. For
		// x < 0 the difference is exact.
		if (y == Long.MIN_VALUE + 1) {
			if (x >= 0) {
				return Long.MAX_VALUE;
			} else {
				return x - y;

			}
		} else {
			// Other values subtract by adding the negation with saturation. For example,
			// saturatedSub(5, -3) becomes saturatedAdd(5, 3), which is 8.
			return saturatedAdd(x, -y);
		}
	}

	
	@Override
	public AbstractInterval binary_operation(Interval b, AbstractOperation.OP2 op) {
		// This could be optimized, but this would have to address
		// side effects in this and operand!
		if (isBottomElement() || b.isBottomElement()) {
			// NARROW with an empty operand returns that empty operand itself.
			if (op == AbstractOperation.OP2.NARROW) {
				return isBottomElement() ? this : b;
			} else {
				return (Interval)genericNilHandlingBinaryOperation(b, op, this);
			}
		}


		// When both operands are single values and the operation has a single result, it is
		// evaluated concretely; the operands are passed as b then this, matching the left/right
		// order.
		if( isSingleInteger() && b.isSingleInteger() && op.singleResult()) {
			long newvalue = AbstractOperation.binary_operation(b.toLong(), op, toLong());
			return new Interval(newvalue, newvalue, false , false);
		}
		
		// A result bound is flagged as widened if either operand's bound was.
		boolean createdThroughWideningLow = b.lowerIsNegativeInfinity | this.lowerIsNegativeInfinity;
		boolean createdThroughWideningHigh = b.upperIsPositiveInfinity | this.upperIsPositiveInfinity;
		switch (op) {
		case ADD:
			if (this == constFull || b == constFull) {
				return constFull;
			} else {
				return new Interval(
						saturatedAdd(b.lower, this.lower), 
						saturatedAdd(b.upper, this.upper), 
						createdThroughWideningLow, createdThroughWideningHigh);
			}

		// Computes b minus this: [b.lower - upper, b.upper - lower]. For example, [10, 20] minus
		// [1, 3] gives [7, 19].
		case SUB:
			if (this == constFull || b == constFull) {
				return constFull;
			} else {
				return new Interval(
						saturatedSub(b.lower, this.upper), 
						saturatedSub(b.upper, this.lower), 
						createdThroughWideningLow, createdThroughWideningHigh);
			}

		// For example, [-2, 3] times [4, 5] has corner products -8, -10, 12 and 15, which gives
		// [-10, 15].
		case MUL:
			// exact products, falling back to the full range on overflow
			BigInteger lowerA = BigInteger.valueOf(this.lower);
			BigInteger lowerB = BigInteger.valueOf(b.lower);
			BigInteger upperA = BigInteger.valueOf(this.upper);
			BigInteger upperB = BigInteger.valueOf(b.upper);
			BigInteger lowerLower = lowerA.multiply(lowerB);
			BigInteger lowerUpper = lowerA.multiply(upperB);
			BigInteger upperLower = upperA.multiply(lowerB);
			BigInteger upperUpper = upperA.multiply(upperB);
			BigInteger min = lowerLower.min(lowerUpper);
			min = min.min(upperLower);
			min = min.min(upperUpper);
			BigInteger max = lowerLower.max(lowerUpper);
			max = max.max(upperLower);
			max = max.max(upperUpper);
			BigInteger castedMin = BigInteger.valueOf(min.longValue());
			BigInteger castedMax = BigInteger.valueOf(max.longValue());
			final long newLower, newUpper;
			// If the minimum or maximum product changes when cast to long and back, it does not
			// fit, so the full range is used.
			if (!castedMax.equals(max) || !castedMin.equals(min)) {
		    	newLower = Long.MIN_VALUE + 1;
		    	newUpper = Long.MAX_VALUE;					
			} else {
				newLower = min.longValue();
				newUpper = max.longValue();
			}
			return new Interval(newLower, newUpper, createdThroughWideningLow, createdThroughWideningHigh);

		case DIV:
			// This is the divisor. If it spans zero or is exactly zero, the quotient is unbounded.
			if ((lower < 0 && 0 < upper) || (lower == 0 && upper == 0)) {
				return constFull;
			} else {
				
				
				// A zero endpoint is moved one step inward, so [0, 4] divides as [1, 4] and [-3,
				// 0] as [-3, -1].
				long divLow = lower, divHigh = upper;
				if (divLow == 0)
					divLow += 1;
				if (divHigh == 0)
					divHigh -= 1;

				// For a positive divisor, the extreme quotients depend on the dividend's sign. For
				// example, [10, 20] divided by [2, 5] gives [10/5, 20/2], which is [2, 10].
				if (divLow > 0) {
					if (b.lower >= 0) {
						return new Interval(b.lower / divHigh, b.upper / divLow, createdThroughWideningLow, createdThroughWideningHigh);
					}
					else if (b.upper <= 0) {
						return new Interval(b.lower / divLow, b.upper / divHigh, createdThroughWideningLow, createdThroughWideningHigh);						
					}
					else {
						return new Interval(b.lower / divLow, b.upper / divLow, createdThroughWideningLow, createdThroughWideningHigh);
					}
				} else {
					// For a negative divisor, the bounds swap. For example, [10, 20] divided by
					// [-5, -2] gives [20/-2, 10/-5], which is [-10, -2].
					if (b.lower >= 0) {
						return new Interval(b.upper / divHigh, b.lower / divLow, createdThroughWideningLow, createdThroughWideningHigh);
					}
					else if (b.upper <= 0) {
						return new Interval(b.upper / divLow, b.lower / divHigh, createdThroughWideningLow, createdThroughWideningHigh);						
					}
					else {
						return new Interval(b.upper / divHigh, b.lower / divHigh, createdThroughWideningLow, createdThroughWideningHigh);
					}
				}
			}

		case MOD:
			if (this.isSingleInteger() && b.isSingleInteger() && this.toLong() != 0) {
				long newvalue = AbstractOperation.binary_operation(b.toLong(), op, this.toLong());
				return new Interval(newvalue, newvalue, createdThroughWideningLow, createdThroughWideningHigh);
			} else {
				// The divisor's magnitude minus one bounds the remainder, and the dividend's sign
				// picks which side is allowed. For example, divisor [3, 7] with dividend [-4, 10]
				// gives m = 6 and the result [-6, 6].
				long m = Math.max(Math.abs(lower), upper);
				if (m > 0)
					m -= 1;
				if (b.lower < 0) {
					if (b.upper <= 0) {
						return new Interval(-m, 0, false, false);
					} else {
						return new Interval(-m, m, false, false);
					}
				} else {
					return new Interval(0, m, false, false);
				}
			}

		// Bitwise operations are not tracked and always give the full range.
		case AND:
		case OR:
		case XOR:
			return constFull;

		// Overlapping ranges give MAYBE and disjoint ones give FALSE; this branch never gives
		// TRUE.
		case EQ:
			// unsound treatment?!
			if (upper >= b.lower && b.upper >= lower) {
				return constMaybe;
			} else {
				return constFalse;
			}

		// The result is TRUE when every value of b is above every value of this, so b = [5, 9]
		// with this = [1, 4] gives TRUE.
		case GT:
			if (upper < b.lower) {
				return constTrue;
			} else if (b.upper <= lower) {
				return constFalse;
			} else {
				return constMaybe;
			}

		case GE:
			if (upper <= b.lower) {
				return constTrue;
			} else if (b.upper < lower) {
				return constFalse;
			} else {
				return constMaybe;
			}

		// Float comparisons on integer ranges are never decided here.
		case FEQ:
		case FGT:
		case FGE:
			return constMaybe;

		// An empty side is ignored. Otherwise the result is the hull, so [1, 2] joined with [5, 6]
		// gives [1, 6].
		case JOIN:
			if (b.lower > b.upper) {
				return this;
			} else if (lower > upper) {
				return b;
			}

			return new Interval(Math.min(lower, b.lower), 
					Math.max(upper, b.upper),
					createdThroughWideningLow, createdThroughWideningHigh);
			
		case MEET:
			if (b.lower > b.upper) {
				return b;
			} else if (lower > upper) {
				return this;
			}
			// intersect needs the operand with the smaller lower bound first.
			if (lower < b.lower) {
				return intersect(this, b);	
			} else {
				return intersect(b, this);
			}
						
		case SUBSETEQ:
			// TRUE only when b lies inside this. Partial overlap and disjoint ranges both give
			// FALSE.
			if (b.lower >= lower && b.upper <= upper) {
				return constTrue;
			} else if (b.lower <= upper && b.upper >= lower) {
				return constFalse;
			} else {
				return constFalse;
			}

		case WIDEN:
			// Each bound of b is kept unless this reaches past it, in which case it jumps to MIN
			// or MAX. For example, b = [0, 5] with this = [0, 6] gives [0, MAX].
			long newl = b.lower;
			if (lower < b.lower) {
				newl = MIN;
			}

			long newu = b.upper;
			if (upper > b.upper) {
				newu = MAX;
			}

			return new Interval(newl, newu, createdThroughWideningLow, createdThroughWideningHigh);
			
		case NARROW:
			long newl1 = 0, newu1 = 0;
			// Where either lower bound is flagged or at MIN, the higher (tighter) lower bound is
			// taken; otherwise the lower of the two. Upper bounds work the same way in the other
			// direction.
			if (b.lowerIsNegativeInfinity || lowerIsNegativeInfinity 
				|| (b.lower <= MIN) || (lower <= MIN)) {
				newl1 = Math.max(b.lower, lower);
			} else {
				newl1 = Math.min(b.lower, lower);
			}
			
			if (b.upperIsPositiveInfinity || upperIsPositiveInfinity 
				|| (b.upper >= MAX) || (upper >= MAX)) {
				newu1 = Math.min(b.upper, upper);
			} else {
				newu1 = Math.max(b.upper, upper);
			}
			
			// If the chosen bounds cross, the full range is returned instead of an empty one.
			if (newl1 > newu1) {
				newl1 = Long.MIN_VALUE + 1;
				newu1 = Long.MAX_VALUE;
			}
			
			// For example, b = [0, MAX] with the upper flag and this = [0, 10] gives [0, 10]. A
			// flag survives only if both operands carry it.
			return new Interval(newl1, newu1, lowerIsNegativeInfinity && b.lowerIsNegativeInfinity, upperIsPositiveInfinity && b.upperIsPositiveInfinity);
			
		default:
			throw new AssertionError();

		}
	}

	@Override
	public String toString() {
		// The full range prints as "[*]". Other ranges print flagged bounds with a "/min" or
		// "/max" suffix.
		if (lower == Long.MIN_VALUE + 1 && upper == Long.MAX_VALUE) {
			return "[*]";
		}
		return "[" +
				lower + (lowerIsNegativeInfinity ? "/min" : "") +
				", " + upper +
				(upperIsPositiveInfinity ? "/max" : "") + "]";
	}
	
	@Override
	public String prettyPrintValue(PlcType type) {
		if (isTopElement(type)) {
			return "[*]";
		}
		if (isSingleInteger()) {
			return prettyPrintSingleValue(type, lower);
		} else {
			return "[" + prettyPrintSingleValue(type, lower) + ", " + prettyPrintSingleValue(type, upper) + "]";
		}
	}

	
	@Override
	public AbstractValue getBottomElement() {
		return constNil;
	}

	
	private static Interval intersect(Interval a, Interval b) {
		assert (a.lower <= b.lower);
		// Requires a.lower ≤ b.lower, so the intersection starts at b.lower and is empty when a
		// ends before b starts.
		if (a.upper < b.lower) {
			return constNil;
		} else {
			return new Interval(b.lower, Math.min(a.upper, b.upper), 
					a.lowerIsNegativeInfinity && b.lowerIsNegativeInfinity,
					a.upperIsPositiveInfinity && b.upperIsPositiveInfinity);
		}
	}

	
	@Override
	public AbstractInterval binary_operation(FloatInterval b, AbstractOperation.OP2 op) {
		// Only pairs with an empty side are handled. JOIN and WIDEN return the other side, MEET
		// returns bottom, SUBSETEQ returns TRUE, and other operations return the empty operand.
		// Two non-empty operands hit the assertion.
		if (b.isBottomElement()) {
			switch (op) {
			case JOIN:
			case WIDEN:
				return this;

			case MEET:
				return constNil;

			case SUBSETEQ:
				return constTrue;

			default:
				return b;
			}
		} else if (isBottomElement()) {
			switch (op) {
			case JOIN:
			case WIDEN:
				return b;

			case MEET:
				return (AbstractInterval) b.getBottomElement();

			case SUBSETEQ:
				return constTrue;

			default:
				return this;
			}

		} else {
			throw new AssertionError();
		}
	}

	@Override
	public AbstractInterval binary_operation(AbstractOperation.OP2 op, FloatInterval b) {
		return super.binary_operation(op, b);
	}
	
	@Override
	public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b) {
		// Swaps the arguments so b's overload runs with this as its left-hand operand.
		return b.binary_operation(this, op);
	}

	@Override
	public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op) {
		// Swaps the arguments so b's overload runs with this as its right-hand operand.
		return b.binary_operation(op, this);
	}
	
	@Override
	public AbstractInterval binary_operation(AbstractOperation.OP2 op, Interval b) {
		return b.binary_operation(this, op);
	}
	
	/**
	 * These checks run only when the JVM has assertions enabled. Because of the swap, _12 ADD _11
	 * runs as _11.binary_operation(_12, ADD), giving [2, 3].
	 */
	public static void tests() {
		Interval _11 = new Interval(1, 1, false, false);
		Interval _12 = new Interval(1, 2, false, false);
		Interval _13 = new Interval(1, 3, false, false);
		Interval _23 = (Interval) _12.binary_operation(AbstractOperation.OP2.ADD, _11);

		assert (_12.toString().equals("[1, 2]"));
		assert (_13.toString().equals("[1, 3]"));
		assert (_23.toString().equals("[2, 3]"));
		
		assert(_12.binary_operation(AbstractOperation.OP2.SUBSETEQ, _13).toTernary() == Ternary.TRUE);
		assert(_13.binary_operation(AbstractOperation.OP2.SUBSETEQ, _12).toTernary() != Ternary.TRUE);
	
		final Interval i = (Interval)_12.binary_operation(AbstractOperation.OP2.JOIN, _13);
		assert(i.toString().equals("[1, 3]"));
	}


	@Override
	public boolean isSingleFloat() {
		return false;
	}


	@Override
	public boolean isSingleInteger() {
		// An empty range never counts as a single value, since its bounds differ.
		if (lower == upper) {
			return true;
		} else {
			return false;
		}
	}
}
