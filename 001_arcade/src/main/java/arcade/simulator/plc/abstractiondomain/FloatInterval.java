package arcade.simulator.plc.abstractiondomain;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.splitter.PlcFloatIntervalSplitter;
import arcade.simulator.plc.splitter.PlcFloatSplitterSingle;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;

import java.math.BigDecimal;

/**
 * Defines a floating point number. The values used for the lower and upper
 * bound are doubles. In order to enable open intervals like (13, 47.064) we
 * provide the leftOpen and rightOpen attribute which can be used to model the
 * openness of the bounds.
 */
public class FloatInterval extends AbstractInterval
{
    /**
     * Value (MIN, MAX)
     */
    public static FloatInterval getConstFull()
    {
        return constFull;
    }

    /**
     * Value NIL, the empty interval [1, 0]
     */
    public static FloatInterval getConstNil()
    {
        return constNil;
    }

    /**
     * The minimum double value
     */
    private static final double MIN = Double.NEGATIVE_INFINITY;

    /**
     * The maximum double value
     */
    private static final double MAX = Double.POSITIVE_INFINITY;

    /**
     * Value (MIN,MAX)
     */
    private final static FloatInterval constFull = new FloatInterval(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
            true, true);

    /**
     * Value NIL, the empty interval [1, 0]
     */
    private final static FloatInterval constNil = new FloatInterval(Ternary.NIL);

    /**
     * Value [Double.Nan, Double.Nan] - undefined number
     */
    public final static FloatInterval constNaN = new FloatInterval(Double.NaN, Double.NaN, true, true);

    /**
     * Whether a division by zero is assumed to yield a defined result instead
     * of a fault. Disabled, so divisors that may be zero give the full
     * interval.
     */
    @SuppressWarnings("all")
    private final static boolean soundDivisionByZeroApproximation = false;

    /**
     * Is the lower bound open or closed? e.g. (13, 47.064] is open on the left
     * side
     */
    private final boolean leftOpen;

    /**
     * Is the upper bound open or closed? e.g. [13, 47.064) is open on the right
     * side
     */
    private final boolean rightOpen;

    /**
     * The lower bound
     */
    private final double lower;

    /**
     * The upper bound
     */
    private final double upper;

    /**
     * Initialize an FloatInterval with the given parameters.
     * 
     * @param lower
     * @param upper
     * @param leftOpen
     *            Is the lower bound open or closed? e.g. (13, 47.064] is open
     *            on the left side
     * @param rightOpen
     *            Is the upper bound open or closed? e.g. [13, 47.064) is open
     *            on the right side
     */
    public FloatInterval(double lower, double upper, boolean leftOpen, boolean rightOpen)
    {
        this.leftOpen = leftOpen;
        this.rightOpen = rightOpen;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Create the interval representing the given ternary value.
     * 
     * @param t
     *            The ternary value
     */
    public FloatInterval(Ternary t)
    {
        this.rightOpen = false;
        this.leftOpen = false;
        switch (t)
        {
            // Undefined
            case NIL:
                // Empty is encoded as lower above upper, and isBottomElement and toTernary test
                // exactly that.
                this.lower = 1;
                this.upper = 0;
                break;
            // [FALSE, FALSE] = [0, 0]
            case FALSE:
                this.upper = 0;
                this.lower = 0;
                break;
            // [TRUE, TRUE] = [1, 1]
            case TRUE:
                this.upper = 1;
                this.lower = 1;
                break;
            // [FALSE, TRUE] = [0, 1]
            case MAYBE:
                this.lower = 0;
                this.upper = 1;
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public int getStorageByteCount()
    {
        // lower bound (8) + upper bound (8) + openness flags (1)
        return 17 + super.getStorageByteCount();
    }

    @Override
    protected byte getType()
    {
        return 1;
    }

    /**
     * This returns Long.MAX_VALUE for every interval, single values and the empty one included.
     */
    @Override
    public long numberOfElements()
    {
        return Long.MAX_VALUE;
    }

    /**
     * Method for creating the object from bytearray. If you add new attributes
     * as instance data you will need to adjust this method accordingly such
     * that the attributes are loaded correctly from the array. Get invoked by
     * super class, AbstractValue.
     * 
     * @param array
     * @param index
     * @return
     */
    protected final static AbstractValue classLoad(byte[] array, int index)
    {
        // This reads the layout innerStore writes: 8 bytes of lower, then 8 of upper, most
        // significant byte first, then the flag byte.
        long tempLower = 0;
        long tempUpper = 0;
        for (int i = 0; i < Double.SIZE / 8; i++)
        {
            tempLower <<= 8;
            // Masking with 0xFF stops a negative byte from sign-extending over the higher bits
            // already shifted in.
            tempLower |= (array[index++] & 0xFF);
        }
        for (int i = 0; i < Double.SIZE / 8; i++)
        {
            tempUpper <<= 8;
            tempUpper |= (array[index++] & 0xFF);
        }
        int byteOpen = array[index++];
        boolean leftOpen = (byteOpen & 0x02) != 0;
        boolean rightOpen = (byteOpen & 0x01) != 0;
        return new FloatInterval(Double.longBitsToDouble(tempLower), Double.longBitsToDouble(tempUpper), leftOpen,
                rightOpen);
    }

    /**
     * Method for storing this object in the given array.
     * 
     * @param array
     * @param index
     * @return
     */
    @Override
    public int innerStore(byte[] array, int index)
    {
        // Raw bits keep NaN payloads as they are. Any empty interval is written as long bits 1 and
        // 0, which load back as [Double.MIN_VALUE, 0.0]. That still has lower above upper and so
        // is still empty. The openness flags are written unchanged.
        long tempLower = Double.doubleToRawLongBits(this.lower);
        long tempUpper = Double.doubleToRawLongBits(this.upper);
        if (this.upper < this.lower)
        {
            tempLower = 1;
            tempUpper = 0;
        }
        // add the lower bytes to the byte array, the byte with most MSB are the
        // first items, do this one byte at a time
        for (int i = Double.SIZE - 8; i >= 0; i -= 8)
        {
            array[index++] = (byte) (tempLower >>> i);
        }

        // add the upper bytes to the byte array, the byte with most MSB are the
        // first items, do this one byte at a time
        for (int i = Double.SIZE - 8; i >= 0; i -= 8)
        {
            array[index++] = (byte) (tempUpper >>> i);
        }

        // In the flag byte, bit 1 is left openness and bit 0 is right openness, and classLoad
        // decodes the same bits. The total is 8 + 8 + 1 = 17 bytes, matching getStorageByteCount.
        array[index++] = (byte) ((this.leftOpen ? 0x02 : 0) | (this.rightOpen ? 0x01 : 0));

        return index;
    }

    @Override
    public FloatInterval toFloatInterval()
    {
        return this;
    }

    /**
     * A float interval never converts to a long.
     */
    @Override
    public long toLong()
    {
        throw new AssertionError();
    }

    @Override
    public double toDouble()
    {
        // Only a closed single point converts. Anything else, NaN intervals included, raises
        // AssertionError.
        if (this.isSingleFloat())
        {
            return this.lower;
        }
        throw new AssertionError();
    }

    @Override
    public Ternary toTernary()
    {
        // Exact 0 and 1 points are tested before emptiness, and openness is not consulted. A NaN
        // interval fails every comparison and ends as MAYBE.
        if ((this.upper == 1) && (this.lower == 1))
        {
            return Ternary.TRUE;
        }
        if ((this.upper == 0) && (this.lower == 0))
        {
            return Ternary.FALSE;
        }
        if (this.upper < this.lower)
        {
            return Ternary.NIL;
        }
        return Ternary.MAYBE;
    }

    @Override
    public PlcSplitter toSplitter(PlcVariable var, Predicate refinement, RefineReason reason)
    {
        // An integer pivot always gets the single-value splitter, whatever the predicate type.
        if (refinement.isIntegerPivot())
        {
            return new PlcFloatSplitterSingle(var, reason);
        }
        else
        {
            switch (refinement.getType())
            {
                case SINGLE_VALUE:
                    return new PlcFloatSplitterSingle(var, reason);
                case LESS_THAN:
                case LESS_EQUAL:
                case GREATER_THAN:
                case GREATER_EQUAL:
                case EQUALS:
                    return new PlcFloatIntervalSplitter(var, refinement, reason, this);
                default:
                    throw new AssertionError();
            }
        }
    }

    @Override
    public boolean isTopElement(PlcType type)
    {
        // Openness and the type argument are ignored, so any interval with both bounds infinite
        // counts as top.
        if (Double.isInfinite(lower) && lower < 0 && Double.isInfinite(upper) && upper > 0)
            return true;
        else
            return false;
    }

    @Override
    public AbstractValue getBottomElement(PlcVariable var)
    {
        return constNil;
    }

    public boolean isBottomElement(PlcType type)
    {
        // NaN bounds compare false, so a NaN interval is never empty.
        if (upper < lower)
            return true;
        else
            return false;
    }

    /**
     * Integer width and signedness have no effect on float intervals.
     */
    @Override
    public AbstractValue restrict(boolean signed, int bits)
    {
        return this;
    }

    public AbstractValue restrictToSingle()
    {
        // Casting to float rounds each bound to the nearest single-precision value and turns
        // out-of-range bounds into infinity. For example, 0.1 becomes 0.10000000149011612.
        double newlower = (float) this.lower;
        double newupper = (float) this.upper;
        boolean newLeftOpen = false;
        boolean newRightOpen = false;

        // restrict to represent floats
        newlower = (float) newlower;
        newupper = (float) newupper;

        // If the bounds are unchanged, this instance is kept with its flags. Otherwise finite
        // bounds become closed and infinite ones open.
        if (newlower == this.lower && // reuse
                newupper == this.upper)
        {
            return this;
        }
        else
        {
            if (Double.isInfinite(this.lower))
            {
                newLeftOpen = true;
            }
            if (Double.isInfinite(this.upper))
            {
                newRightOpen = true;
            }
            return new FloatInterval(newlower, newupper, newLeftOpen, newRightOpen);
        }
    }

    public double getUpperBound()
    {
        return upper;
    }

    public double getLowerBound()
    {
        return lower;
    }

    public boolean getLeftOpenness()
    {
        return leftOpen;
    }

    public boolean getRightOpenness()
    {
        return rightOpen;
    }

    /**
     * Execute a unary operation on this FloatInterval.
     * 
     * @param op
     * @return
     */
    @Override
    public AbstractInterval unary_operation(AbstractOperation.OP1 op)
    {
        // Empty and NaN intervals pass through unchanged, except that REAL_TO_INT of a NaN
        // interval gives the full integer interval.
        if (this.isBottomElement() || this.isNaN())
        {
            if (this.isNaN())
            {
                if (op == AbstractOperation.OP1.REAL_TO_INT)
                {
                    return Interval.getConstFull();
                }
            }
            return this;
        }
        else
        {
            switch (op)
            {
                case NEG:
                    // Negation mirrors the interval, so the bounds and their openness swap: (1, 2]
                    // becomes [-2, -1).
                    return new FloatInterval(-this.upper, -this.lower, this.rightOpen, this.leftOpen);
                case LNOT:
                    // Logical negation only has an exact result for the ternary encodings [0, 0],
                    // [1, 1] and [0, 1]. These yield integer ternary intervals, and anything else
                    // yields constFull.
                    if ((this.lower == 0 && this.upper == 0))
                    {
                        return Interval.getConstTrue();
                    }
                    else
                    {
                        if ((this.lower == 1 && this.upper == 1))
                        {
                            return Interval.getConstFalse();
                        }
                        else
                        {
                            if ((this.lower == 0 && this.upper == 1))
                            {
                                return Interval.getConstMaybe();
                            }
                            else
                            {
                                return constFull;
                            }
                        }
                    }
                case BNOT:
                    return constFull;
                case MIN:
                {
                    if (this.upper < this.lower)
                    {
                        return constNil;
                    }
                    double tempLower;
                    // An open lower bound is not a member, so the smallest member is the next
                    // double above it. For example, (1.0, 2] gives [1.0000000000000002,
                    // 1.0000000000000002].
                    if (this.leftOpen)
                    {
                        tempLower = Math.nextUp(this.lower);
                    }
                    else
                    {
                        tempLower = this.lower;
                    }
                    return new FloatInterval(tempLower, tempLower, false, false);
                }
                case MAX:
                {
                    if (this.upper < this.lower)
                    {
                        return constNil;
                    }
                    double tempUpper;
                    // Likewise, the largest member is the next double below an open upper bound.
                    if (this.rightOpen)
                    {
                        tempUpper = nextDown(this.upper);
                    }
                    else
                    {
                        tempUpper = this.upper;
                    }
                    return new FloatInterval(tempUpper, tempUpper, false, false);
                }
                case TRUNC:
                    double newLower;
                    // Infinite bounds bypass truncate because BigDecimal cannot represent
                    // infinity.
                    if (Double.isInfinite(this.lower))
                    {
                        newLower = this.lower;
                    }
                    else
                    {
                        newLower = truncate(this.lower);
                    }
                    double newUpper;
                    if (Double.isInfinite(this.upper))
                    {
                        newUpper = this.upper;
                    }
                    else
                    {
                        newUpper = truncate(this.upper);
                    }
                    return new FloatInterval(newLower, newUpper, false, false);
                // CEIL, FLOOR and ROUND map each bound and drop openness. ROUND keeps bounds that
                // are already integral or infinite, so the long range of Math.round is not hit.
                case CEIL:
                    return new FloatInterval(Math.ceil(this.lower), Math.ceil(this.upper), false, false);
                case FLOOR:
                    return new FloatInterval(Math.floor(this.lower), Math.floor(this.upper), false, false);
                case ROUND:
                    return new FloatInterval(roundBound(this.lower), roundBound(this.upper), false, false);
                case INT_TO_REAL:
                    return this;
                case REAL_TO_INT:
                    // The long cast truncates toward zero and saturates, so an infinite bound
                    // becomes Long.MIN_VALUE or Long.MAX_VALUE.
                    return new Interval((long) this.lower, (long) this.upper, false, false);
            }
        }
        // this code should be unreachable
        throw new AssertionError();
    }

    /**
     * Truncate a double to an integral value.
     * 
     * @param d
     * @return
     */
    public static double truncate(double d)
    {
        // ROUND_DOWN rounds toward zero: 2.7 gives 2.0 and -2.7 gives -2.0. new BigDecimal throws
        // NumberFormatException for NaN or infinity, so callers must keep such values out.
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(0, BigDecimal.ROUND_DOWN);
        return bd.doubleValue();
    }

    /**
     * Round a bound to the nearest integral value, keeping infinite bounds
     * and bounds of magnitude 2^52 or more, which are already integral.
     * 
     * @param d
     * @return
     */
    private static double roundBound(double d)
    {
        return (Math.abs(d) < 4503599627370496.0) ? Math.round(d) : d;
    }

    /**
     * Multiply two bounds, taking a zero bound times an infinite bound as 0
     * instead of NaN.
     * 
     * @param x
     * @param y
     * @return
     */
    private static double mulBound(double x, double y)
    {
        if ((x == 0 && Double.isInfinite(y)) || (y == 0 && Double.isInfinite(x)))
        {
            return 0.0;
        }
        return x * y;
    }

    /**
     * Execute an binary operation on two FloatInterval (this, and b).
     * 
     * @param b
     * @param op
     * @return
     */
    @SuppressWarnings("all")
    @Override
    public AbstractInterval binary_operation(FloatInterval b, AbstractOperation.OP2 op)
    {
        // Operand order: binary_operation(op, FloatInterval b) calls b.binary_operation(this, op),
        // so here b is the left operand and this is the right one. SUB therefore yields b - this
        // and DIV yields b / this. For example, b = [5, 6] and this = [1, 2] give SUB = [3, 5].
        double b_upper = b.upper;
        double b_lower = b.lower;

        switch (op)
        {
            case ADD:
            {
                // This is an identity test, so only the shared constFull instance takes the
                // shortcut. Other (-inf, inf) intervals go through the bound arithmetic below.
                if (this == constFull || b == constFull)
                {
                    return constFull;
                }
                // The lower bound of the sum is open if either addend's lower bound is open,
                // unless rounding hides the difference. If stepping the open bound to its next
                // double leaves the rounded sum unchanged, that sum value is reached anyway, so
                // the bound becomes closed. For example, (1.0, ...) + [1e17, ...] gives 1e17 both
                // ways, because doubles near 1e17 are 16 apart.
                boolean newLeftOpen = this.leftOpen || b.leftOpen;
                if (this.leftOpen)
                {
                    double nextGreaterLower = java.lang.Math.nextUp(this.lower);
                    if (this.lower + b_lower == nextGreaterLower + b_lower)
                    {
                        newLeftOpen = false;
                    }
                }
                if (b.leftOpen)
                {
                    double nextGreaterLower = java.lang.Math.nextUp(b_lower);
                    if (this.lower + b_lower == nextGreaterLower + this.lower)
                    {
                        newLeftOpen = false;
                    }
                }
                // The upper bound follows the same rule, stepping the open bound down with
                // nextDown.
                boolean newRightOpen = this.rightOpen || b.rightOpen;
                if (this.rightOpen)
                {
                    double nextSmallerUpper = this.nextDown(this.upper);
                    if (this.upper + b_upper == nextSmallerUpper + b_upper)
                    {
                        newRightOpen = false;
                    }
                }
                if (b.rightOpen)
                {
                    double nextSmallerUpper = this.nextDown(b_upper);
                    if (this.upper + b_upper == nextSmallerUpper + this.upper)
                    {
                        newRightOpen = false;
                    }
                }
                return new FloatInterval(b_lower + this.lower, b_upper + this.upper, newLeftOpen, newRightOpen);
            }
            case SUB:
            {
                if (this == constFull || b == constFull)
                {
                    return constFull;
                }
                // b - this takes its lower end from b's lower bound and this's upper bound. Those
                // two openness flags feed the lower result flag, with the same rounding check as
                // in ADD.
                boolean newLeftOpen = this.rightOpen || b.leftOpen;
                if (this.rightOpen)
                {
                    double nextSmallerUpper = this.nextDown(this.upper);
                    if (b_lower - this.upper == b_lower - nextSmallerUpper)
                    {
                        newLeftOpen = false;
                    }
                }
                if (b.leftOpen)
                {
                    double nextGreaterLower = java.lang.Math.nextUp(b_lower);
                    if (b_lower - this.upper == nextGreaterLower - this.upper)
                    {
                        newLeftOpen = false;
                    }
                }
                // The upper end b_upper - this.lower depends on this's lower openness and b's
                // upper openness.
                boolean newRightOpen = this.leftOpen || b.rightOpen;
                if (this.leftOpen)
                {
                    double nextGreaterLower = java.lang.Math.nextUp(this.lower);
                    if (b_upper - this.lower == b_upper - nextGreaterLower)
                    {
                        newRightOpen = false;
                    }
                }
                if (b.rightOpen)
                {
                    double nextSmallerUpper = this.nextDown(b_upper);
                    if (b_upper - this.lower == nextSmallerUpper - this.lower)
                    {
                        newRightOpen = false;
                    }
                }
                return new FloatInterval(b_lower - this.upper, b_upper - this.lower, newLeftOpen, newRightOpen);
            }
            case MUL:
            {
                // The result range is spanned by the four corner products, and min and max are
                // picked from them one after another.
                double lowerLower = mulBound(this.lower, b.lower);
                double lowerUpper = mulBound(this.lower, b.upper);
                double upperLower = mulBound(this.upper, b.lower);
                double upperUpper = mulBound(this.upper, b.upper);
                double min = Math.min(lowerLower, lowerUpper);
                boolean minOpen;
                // When two corners give the same value, the bound is open only if every way to
                // reach it is open, so the flags of tied corners are combined with AND. A strictly
                // better corner replaces the flag with its own two flags.
                if (lowerLower == lowerUpper)
                {
                    minOpen = this.leftOpen | (b.leftOpen & b.rightOpen);
                }
                else
                {
                    if (min == lowerLower)
                    {
                        minOpen = this.leftOpen | b.leftOpen;
                    }
                    else
                    {
                        minOpen = this.leftOpen | b.rightOpen;
                    }
                }
                double nextMin = Math.min(min, upperLower);
                if (upperLower == min)
                {
                    minOpen = minOpen & (this.rightOpen | b.leftOpen);
                }
                else
                {
                    if (nextMin == upperLower)
                    {
                        minOpen = this.rightOpen && b.leftOpen;
                    }
                }
                min = nextMin;
                nextMin = Math.min(min, upperUpper);
                if (upperUpper == min)
                {
                    minOpen = minOpen & (this.rightOpen | b.rightOpen);
                }
                else
                {
                    if (nextMin == upperUpper)
                    {
                        minOpen = this.rightOpen && b.rightOpen;
                    }
                }
                min = nextMin;
                // An infinite extreme is never a member, so it is always marked open.
                if (Double.isInfinite(min))
                {
                    minOpen = true;
                }
                //now the same for the max value
                double max = Math.max(lowerLower, lowerUpper);
                // The maximum follows the same tie and replacement rules as the minimum.
                boolean maxOpen;
                if (lowerLower == lowerUpper)
                {
                    maxOpen = this.leftOpen | (b.leftOpen & b.rightOpen);
                }
                else
                {
                    if (max == lowerLower)
                    {
                        maxOpen = this.leftOpen | b.leftOpen;
                    }
                    else
                    {
                        maxOpen = this.leftOpen | b.rightOpen;
                    }
                }
                double nextMax = Math.max(max, upperLower);
                if (upperLower == max)
                {
                    maxOpen = maxOpen & (this.rightOpen | b.leftOpen);
                }
                else
                {
                    if (nextMax == upperLower)
                    {
                        maxOpen = this.rightOpen && b.leftOpen;
                    }
                }
                max = nextMax;
                nextMax = Math.max(max, upperUpper);
                if (upperUpper == max)
                {
                    maxOpen = maxOpen & (this.rightOpen | b.rightOpen);
                }
                else
                {
                    if (nextMax == upperUpper)
                    {
                        maxOpen = this.rightOpen && b.rightOpen;
                    }
                }
                max = nextMax;
                if (Double.isInfinite(max))
                {
                    maxOpen = true;
                }
                return new FloatInterval(min, max, minOpen, maxOpen);
            }
            case DIV:
                // this is the divisor, b the dividend.
                // A divisor that may be zero (or a NaN bound) can lead to a
                // fault which cannot be captured by intervals -> [*]
                if (((this.lower < 0 && 0 < this.upper) || (this.lower == 0 && this.upper == 0))
                        || Double.isNaN(this.lower) || Double.isNaN(this.upper))
                {
                    return constFull;
                }

                // exclude a zero bound of the divisor by moving it to the next
                // representable value
                double divLow = (this.lower == 0) ? Math.nextUp(this.lower) : this.lower;
                // nextDown(0.0) is -Double.MIN_VALUE, so a divisor [-2, 0] is treated as [-2,
                // -4.9E-324], and quotients by that end can become very large or infinite.
                double divHigh = (this.upper == 0) ? nextDown(this.upper) : this.upper;

                // divisor is positive
                if (divLow > 0)
                {
                    if (b.lower >= 0)
                    {
                        // dividend contains only non-negative numbers
                        return new FloatInterval(b.lower / divHigh,
                                b.upper / divLow,
                                b.leftOpen || this.rightOpen,
                                b.rightOpen || this.leftOpen);
                    }
                    if (b.upper <= 0)
                    {
                        // dividend contains only non-positive numbers
                        return new FloatInterval(b.lower / divLow,
                                b.upper / divHigh,
                                b.leftOpen || this.leftOpen,
                                b.rightOpen || this.rightOpen);
                    }
                    else
                    {
                        // b.lower < 0 < b.upper
                        return new FloatInterval(b.lower / divLow,
                                b.upper / divLow,
                                b.leftOpen || this.leftOpen,
                                b.rightOpen || this.leftOpen);
                    }
                }
                else
                {
                    // divisor is not positive: the bounds of the result are
                    // swapped, e.g. [2, 4] / [-2, -2] = [-2, -1]
                    if (b.lower >= 0)
                    {
                        // The dividend contains only non-negative numbers and the bounds swap,
                        // e.g. [2, 4] / [-2, -1] = [-4, -1].
                        return new FloatInterval(b.upper / divHigh,
                                b.lower / divLow,
                                b.rightOpen || this.rightOpen,
                                b.leftOpen || this.leftOpen);
                    }
                    if (b.upper <= 0)
                    {
                        // dividend contains only non-positive numbers
                        return new FloatInterval(b.upper / divLow,
                                b.lower / divHigh,
                                b.rightOpen || this.leftOpen,
                                b.leftOpen || this.rightOpen);
                    }
                    else
                    {
                        // b.lower < 0 < b.upper
                        return new FloatInterval(b.upper / divHigh,
                                b.lower / divHigh,
                                b.rightOpen || this.rightOpen,
                                b.leftOpen || this.rightOpen);
                    }
                }
            case MOD:
                return constFull;
            case AND:
            case OR:
            case XOR:
                // Boolean operations cannot be applied to REALs
                return constFull;
            case EQ:
            case GT:
            case GE:
                // EQ, GT and GE are not decided on float intervals, so the result is always MAYBE.
                return Interval.getConstMaybe();
            case FEQ:
            {
                if (this.compareIsNotSafe(b))
                {
                    return Interval.getConstMaybe();
                }
                else
                {
                    // Disjoint intervals, or intervals that touch at a point one side excludes,
                    // can never be equal: [1, 2] and (2, 3] give FALSE.
                    if ((this.upper < b_lower) || ((this.upper == b_lower) && (b.leftOpen || this.rightOpen))
                            || (b_upper < this.lower) || ((b_upper == this.lower) && (b.rightOpen || this.leftOpen)))
                    {
                        return Interval.getConstFalse();
                    }
                    else
                    {
                        // Disjoint ones were handled above, so two closed single points reaching
                        // here are equal.
                        if (((this.lower == this.upper) && (b_lower == b_upper)) && !this.leftOpen && !this.rightOpen
                                && !b.leftOpen
                                && !b.rightOpen)
                        {
                            return Interval.getConstTrue();
                        }
                        else
                        {
                            return Interval.getConstMaybe();
                        }
                    }
                }
            }
            case FGT:
            {
                if (this.compareIsNotSafe(b))
                {
                    return Interval.getConstMaybe();
                }
                else
                {
                    // The result is TRUE when every value of b exceeds every value of this, e.g. b
                    // = [3, 4] and this = [1, 2]. A shared bound only counts if one side excludes
                    // it.
                    if ((this.upper < b_lower) || ((this.upper == b_lower) && (b.leftOpen || this.rightOpen)))
                    {
                        return Interval.getConstTrue();
                    }
                    else
                    {
                        // The result is FALSE when no value of b exceeds any value of this. A
                        // shared closed point, as in b = [1, 1] and this = [1, 2], is not greater.
                        if (b_upper <= this.lower)
                        {
                            return Interval.getConstFalse();
                        }
                        else
                        {
                            return Interval.getConstMaybe();
                        }
                    }
                }
            }
            case FGE:
            {
                if (this.compareIsNotSafe(b))
                {
                    return Interval.getConstMaybe();
                }
                else
                {
                    // Touching closed bounds satisfy >=, so this.upper equal to b_lower already
                    // gives TRUE.
                    if (this.upper <= b_lower)
                    {
                        return Interval.getConstTrue();
                    }
                    else
                    {
                        // The result is FALSE only when b lies entirely below this, touching at
                        // most at an excluded point.
                        if ((b_upper < this.lower) || ((b_upper == this.lower) && (b.rightOpen || this.leftOpen)))
                        {
                            return Interval.getConstFalse();
                        }
                        else
                        {
                            return Interval.getConstMaybe();
                        }
                    }
                }
            }
            case JOIN:
            case NARROW:
            {
                // An empty operand (lower above upper) is neutral for the hull, so the other
                // operand is returned as is.
                if (b_lower > b_upper)
                {
                    return this;
                }
                if (this.lower > this.upper)
                {
                    return b;
                }
                // At an equal lower bound the hull includes the point if either side does, so it
                // stays open only when both are open. For example, [1, 2] joined with (1, 3) gives
                // [1, 3).
                boolean newLeftOpen;
                if (this.lower < b_lower)
                {
                    newLeftOpen = this.leftOpen;
                }
                else
                {
                    if (b_lower < this.lower)
                    {
                        newLeftOpen = b.leftOpen;
                    }
                    else
                    {
                        newLeftOpen = b.leftOpen & this.leftOpen;
                    }
                }
                boolean newRightOpen;
                if (this.upper > b_upper)
                {
                    newRightOpen = this.rightOpen;
                }
                else
                {
                    if (b_upper > this.upper)
                    {
                        newRightOpen = b.rightOpen;
                    }
                    else
                    {
                        newRightOpen = b.rightOpen & this.rightOpen;
                    }
                }
                return new FloatInterval(Math.min(this.lower, b_lower), Math.max(this.upper, b_upper), newLeftOpen,
                        newRightOpen);
            }
            case MEET:
            {
                // An empty operand makes the meet empty, and that operand itself is returned as
                // the empty result.
                if (b_lower > b_upper)
                {
                    return b;
                }
                if (this.lower > this.upper)
                {
                    return this;
                }
                return intersect(this, b);
            }
            case SUBSETEQ:
            {
                // This tests whether b lies within this. Two NaN intervals count as contained. A
                // NaN in only one of them makes every comparison below false, which ends in FALSE.
                if (this.isNaN() && b.isNaN())
                {
                    return Interval.getConstTrue();
                }
                else if ((b_lower > this.lower) && (b_upper < this.upper))
                {
                    return Interval.getConstTrue();
                }
                else if ((b_lower > this.lower) && (b_upper == this.upper) && (b.rightOpen || !this.rightOpen))
                {
                    // At a shared bound b may be open inside a closed this, but not closed inside
                    // an open one: (1, 2] is within [1, 2], but [1, 2] is not within (1, 2].
                    return Interval.getConstTrue();
                }
                else if ((b_lower == this.lower) && (b.leftOpen || !this.leftOpen) && (b_upper < this.upper))
                {
                    return Interval.getConstTrue();
                }
                else if ((b_lower == this.lower) && (b.leftOpen || !this.leftOpen) && (b_upper == this.upper)
                        && (b.rightOpen || !this.rightOpen))
                {
                    return Interval.getConstTrue();
                }
                else if ((b_lower > this.upper) || (b_upper < this.lower) || ((b_lower == this.upper) && (b.leftOpen || this.rightOpen))
                        || ((b_upper == this.lower) && (b.rightOpen || this.leftOpen)))
                {
                    return Interval.getConstFalse();
                }
                else
                {
                    // could be sharpened
                    return Interval.getConstFalse();
                }
            }
            case WIDEN:
            {
                // A bound where this reaches beyond b is pushed to infinity; otherwise b's bound
                // and openness are kept. For example, b = [0, 5] and this = [-1, 5] give [-inf,
                // 5]. The infinite bound is marked closed here, unlike in constFull.
                double newl = b_lower;
                boolean newLeftOpen = b.leftOpen;
                if (b_lower > this.lower)
                {
                    newl = Double.NEGATIVE_INFINITY;
                    newLeftOpen = false;
                }
                double newu = b_upper;
                boolean newRightOpen = b.rightOpen;
                if (this.upper > b_upper)
                {
                    newu = Double.POSITIVE_INFINITY;
                    newRightOpen = false;
                }
                return new FloatInterval(newl, newu, newLeftOpen, newRightOpen);
            }
        }
        // this code should be unreachable
        throw new AssertionError();
    }

    /**
     * Whether a comparison with b cannot be decided safely, i.e. a bound is
     * NaN or both intervals are unbounded on the same side.
     * 
     * @param b
     * @return
     */
    private boolean compareIsNotSafe(FloatInterval b)
    {
        if (Double.isNaN(this.lower) || Double.isNaN(this.upper) || // one of this floats is a NaN? Then we
                                                                    // return true
                Double.isNaN(b.lower) || Double.isNaN(b.upper))     // same for the other float
        {
            return true;
        }
        // If both intervals are unbounded on the same side, their order cannot be decided, e.g.
        // (-inf, 1] against (-inf, 5].
        if ((Double.isInfinite(this.lower) && (this.lower < 0) && Double.isInfinite(b.lower) && (b.lower < 0)) || (Double.isInfinite(this.upper)
                && (this.upper > 0)
                && Double.isInfinite(b.upper) && (b.upper > 0)))
        {
            return true;
        }
        return false;
    }

    public static String prettyPrintDouble(double value)
    {
        // Infinities print as inf or -inf. Finite values go through Double.toString, so 3 prints
        // as 3.0.
        if (Double.isInfinite(value))
        {
            if (value < 0)
                return "-inf";
            else
                return "inf";
        }

        return value + "";
    }

    /**
     * When both bounds are infinite, the interval prints as [*] whatever the openness flags.
     */
    @Override
    public String toString()
    {
        // [*]
        if (Double.isInfinite(lower) && lower < 0 && Double.isInfinite(upper) && upper > 0)
            return "[*]";
        String leftBracket = this.leftOpen ? "(" : "[";
        String rightBracket = this.rightOpen ? ")" : "]";
        return leftBracket + prettyPrintDouble(lower) + ", " + prettyPrintDouble(upper) + rightBracket;
    }

    public static String prettyPrintSingleValue(double value)
    {
        // This matches prettyPrintDouble but prints a capital Inf.
        if (Double.isInfinite(value))
        {
            if (value < 0)
                return "-Inf";
            else
                return "Inf";
        }

        return value + "";
    }

    @Override
    public String prettyPrintValue(PlcType type)
    {
        return this.toString();
    }

    /**
     * For example, i1: [5, 8], i2: (7, 10) would result in i1: (7, 8]
     * 
     * @param a
     * @param b
     * @return
     */
    private static FloatInterval intersect(FloatInterval a, FloatInterval b)
    {
        double a_upper = a.upper;
        double a_lower = a.lower;
        double b_upper = b.upper;
        double b_lower = b.lower;
        // The intervals are disjoint or touch at a point one side excludes. For example, [1, 2]
        // and (2, 3] share nothing and give constNil.
        if ((a_upper < b_lower) || ((a_upper == b_lower) && (a.rightOpen || b.leftOpen)) || (b_upper < a_lower)
                || ((b_upper == a_lower) && (a.leftOpen || b.rightOpen)))
        {
            return constNil;
        }

        double newLower;
        boolean newLeftOpen;
        if (a_lower < b_lower)
        {
            newLower = b_lower;
            newLeftOpen = b.leftOpen;
        }
        else
        {
            if (a_lower > b_lower)
            {
                newLower = a_lower;
                newLeftOpen = a.leftOpen;
            }
            else
            {
                // At equal bounds the point belongs to the intersection only if both include it,
                // so the bound is open if either is open.
                newLower = b_lower;
                newLeftOpen = a.leftOpen || b.leftOpen;
            }
        }
        double newUpper;
        boolean newRightOpen;
        if (a_upper > b_upper)
        {
            newUpper = b_upper;
            newRightOpen = b.rightOpen;
        }
        else
        {
            if (a_upper < b_upper)
            {
                newUpper = a_upper;
                newRightOpen = a.rightOpen;
            }
            else
            {
                newUpper = b_upper;
                newRightOpen = a.rightOpen || b.rightOpen;
            }
        }
        return new FloatInterval(newLower, newUpper, newLeftOpen, newRightOpen);
    }

    /**
     * Return the next smaller double or -inf.
     * 
     * @param f
     * @return
     */
    private double nextDown(double f)
    {
        // This steps toward -inf: nextDown(0.0) is -Double.MIN_VALUE, and nextDown(-inf) stays
        // -inf.
        return Math.nextAfter(f, Double.NEGATIVE_INFINITY);
    }

    @Override
    public boolean isSingleFloat()
    {
        // NaN bounds never compare equal, so a NaN interval is never a single value.
        if (this.lower == this.upper && // lower == upper
                !this.leftOpen && // leftOpen == false
                !this.rightOpen // rightOpen == false
        )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isSingleInteger()
    {
        return false;
    }

    @Override
    public AbstractValue getBottomElement()
    {
        return constNil;
    }

    @Override
    public boolean isBottomElement()
    {
        if (this.lower > this.upper)
        {
            return true;
        }
        return false;
    }

    /**
     * Binary operations are executed generally via abstraction, meaning the
     * operation is executed on the constant value. However, some operations
     * like certain comparisons require extra operations. These can be
     * implemented if needed here. <br/>
     * <br/>
     * Only the cases where one of the operands is the bottom element are
     * handled here.
     * 
     * @param b
     * @param op
     * @return
     */
    @Override
    public AbstractInterval binary_operation(Interval b, AbstractOperation.OP2 op)
    {
        // This is only reached with one bottom operand. JOIN and WIDEN return the other operand,
        // MEET is empty, SUBSETEQ is TRUE, and every other operation propagates the bottom
        // operand. Two non-bottom operands raise AssertionError.
        if (b.isBottomElement())
        {
            switch (op)
            {
                case JOIN:
                case WIDEN:
                    return this;
                case MEET:
                    return (AbstractInterval) this.getBottomElement();
                case SUBSETEQ:
                    return (AbstractInterval) b.getTrue();
                default:
                    return b;
            }
        }
        else
        {
            if (this.isBottomElement())
            {
                switch (op)
                {
                    case JOIN:
                    case WIDEN:
                        return b;
                    case MEET:
                        return (AbstractInterval) b.getBottomElement();
                    case SUBSETEQ:
                        return (AbstractInterval) b.getTrue();
                    default:
                        return this;
                }
            }
            else
            {
                // depending on which binary operation is used, not all
                // relevant combinations of parameters are reachable
                throw new AssertionError();
            }
        }
    }

    /**
     * Binary operations are executed generally via abstraction, meaning the
     * operation is executed on the constant value. However, some operations
     * like certain comparisons require extra operations. These can be
     * implemented if needed here.
     * 
     * @param b
     * @param op
     * @return
     */
    @Override
    public AbstractInterval binary_operation(AbstractOperation.OP2 op, Interval b)
    {
        return super.binary_operation(op, b);
    }

    @Override
    public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b)
    {
        // Double dispatch: b's handler receives this as its left operand.
        return b.binary_operation(this, op);
    }

    /**
     * Binary operations are executed generally via abstraction, meaning the
     * operation is executed on the constant value. However, some operations
     * like certain comparisons require extra operations. These can be
     * implemented if needed here. <br/>
     * <br/>
     * IMPORTANT: This version of the binary operation is invoked when the first
     * operand is b and the second is this.
     * 
     * @param b
     * @param op
     * @return
     */
    @Override
    public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op)
    {
        // Double dispatch, with this as the right operand.
        return b.binary_operation(op, this);
    }

    /**
     * Binary operation where both operands are FloatIntervals; delegates to
     * the operand b.
     * 
     * @param op :
     *            the operation to be executed
     * @param b :
     *            the other operand
     * @return the result of the operation
     */
    @Override
    public AbstractInterval binary_operation(AbstractOperation.OP2 op, FloatInterval b)
    {
        // The roles swap: b becomes the receiver and this its left operand in
        // binary_operation(FloatInterval, OP2).
        return b.binary_operation(this, op);
    }

    public boolean isNaN()
    {

        if (Double.isNaN(this.getLowerBound()) || Double.isNaN(this.getUpperBound()))
        {
            return true;
        }
        return false;

    }

}
