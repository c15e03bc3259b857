/*
 * Represents an abstract value as an ordered set of floating-point intervals, bounded by
 * maxElements, in which NaN is kept as a single shared member and sorts first. Operations arrive
 * through double dispatch: each public binary_operation overload swaps its arguments onto the
 * other operand until the typed overload taking a FloatIntervalSet runs, with the original left
 * operand as its parameter. That overload folds two single points into an exact point and handles
 * widening and bottom cases itself. Other arithmetic goes to the base class's pairwise
 * application, and division first splits the divisor at zero. When the base class needs fewer
 * elements, mergeClosestIntervals joins the nearest neighbours, and the comparator defines the
 * order all of this relies on.
 */
package arcade.simulator.plc.abstractiondomain.intervalsets;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractInterval;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.util.ArrayUtil;

import java.util.Collection;
import java.util.Comparator;

/**
 * An {@link AbstractIntervalSet} using {@link FloatInterval}s.
 */
public class FloatIntervalSet extends AbstractIntervalSet {
    /**
     * Infinite bounds that WIDEN puts in place of a bound that keeps growing, so repeated widening
     * reaches a fixed point.
     */
    private static final double MIN = Double.NEGATIVE_INFINITY;
    private static final double MAX = Double.POSITIVE_INFINITY;
    /**
     * A shared comparator for all FloatIntervalSets.
     */
    private static final FloatIntervalComparator floatIntervalComparator =
        new FloatIntervalComparator();
    /** Used to create for instance a top element for this interval set */
    private static final FloatIntervalSet constFull = new FloatIntervalSet(FloatInterval.getConstFull());
    /**
     * Shared bottom element, built with a null first element; getBottomElement and
     * createValidInterval return it or its first element.
     */
    private static final FloatIntervalSet constNil = new FloatIntervalSet((AbstractValue) null);
    /** Simple interval containing only 0. */
    private static final FloatInterval zero_interval = new FloatInterval(0.0, 0.0, false, false);

    /**
     * Supplies the comparator the base class orders its intervals by, so sorting, first() and
     * last() all follow FloatIntervalComparator.
     */
    @Override
    public Comparator<AbstractValue> getComparator() {
        return floatIntervalComparator;
    }


    /**
     * The default constructor of a FloatIntervalSet with no initial values.
     */
    public FloatIntervalSet() {
        super();
    }

    /**
     * Constructs a FloatIntervalSet with the given Interval as first element.
     *
     * @param interval The {@link FloatInterval} to use for initialization.
     */
    public FloatIntervalSet(AbstractInterval interval) {
        super(interval);
    }

    /**
     * Constructs a FloatIntervalSet with the given AbstractValue as first element.
     *
     * @param interval The {@link FloatInterval} to use for initialization.
     */
    public FloatIntervalSet(AbstractValue interval) {
        super(interval);
    }

    /**
     * Constructs an FloatIntervalSet from a given collection of {@link AbstractValue}. The given
     * collection must consist only of FloatIntervals!
     *
     * @param intervals The collection to use for construction.
     */
    public FloatIntervalSet(Collection<AbstractValue> intervals) {
        super(intervals);
    }

    /**
     * @return A new, empty AbstractIntervalSet of the same type as this one, only without elements
     */
    @Override
    protected AbstractIntervalSet getFreshSet() {
        // Lets base-class operations build results of the same concrete kind without knowing it.
        return new FloatIntervalSet();
    }

    @Override
    protected byte getType() {
        // Fixed type tag 1 that identifies this set kind to the base class.
        return 1;
    }

    /**
     * Reads a serialized set starting at index: a 4-byte maxElements, then a 4-byte element count,
     * then that many FloatIntervals of fixed width setTypeSBC. With index 0 and count 2, elements
     * are read at offsets 8 and 8+setTypeSBC. Elements go straight into the backing set, so add's
     * NaN folding and any capacity check are not applied.
     */
    protected static AbstractValue classLoad(byte[] array, int index, PlcVariable var) {
        AbstractIntervalSet returnSet = new FloatIntervalSet();
        AbstractValue setType = FloatInterval.getConstFull();
        int setTypeSBC = setType.getStorageByteCount();

        returnSet.maxElements = ArrayUtil.readIntFromByteArray(array, index);
        index += 4;

        int size = ArrayUtil.readIntFromByteArray(array, index);
        index += 4;

        AbstractValue element;
        for (int i = index; i < index + (size * setTypeSBC); i += setTypeSBC) {
            // read in an element of the set type
            element = setType.load(array, i, var);

            // add that element
            returnSet.set.add(element);
        }
        return returnSet;
    }

    @Override
    public boolean covers(AbstractValue value) {
        FloatInterval param, pointer;
        // A null value is never covered.
        if (value == null) return false;
        param = (FloatInterval) value;
        if (set.size() > 0) {
            // Intervals are visited in comparator order. The first one that starts above param's
            // lower bound ends the search with false; one that ends too early is skipped.
            for (AbstractValue a : set) {
                pointer = (FloatInterval) a;
                // BOUND CHECK
                if (!(pointer.getLowerBound() <= param.getLowerBound())) return false;
                if (!(pointer.getUpperBound() >= param.getUpperBound())) continue;
                // FIRST OPENNESS CHECK
                // lowerbound is equal
                if (pointer.getLowerBound() == param.getLowerBound()) {
                    if (pointer.getLeftOpenness() && !param.getLeftOpenness()) continue;
                    if (pointer.getUpperBound() == param.getUpperBound() &&
                            pointer.getRightOpenness() && !param.getRightOpenness()) continue;
                    return true;
                }
                // upperbound is equal
                if (pointer.getUpperBound() == param.getUpperBound()) {
                    if (pointer.getRightOpenness() && !param.getRightOpenness()) continue;
                    return true;
                }
                // Both bounds strictly enclose param, so openness does not matter.
                return true;
            }
        }
        return false; // no covering interval found
    }

    @Override
    public AbstractIntervalSet binary_operation(FloatIntervalSet b, AbstractOperation.OP2 op) {

        double newvalue;
        double newl, newu;
        boolean newleftopen = false;
        boolean newrightopen = false;

        // Fast path: two single float points under an operation with a single result give an exact
        // point. b's value is passed first because b is the left operand.
        if (!isBottomElement() && !b.isBottomElement() && (size() == 1) && (b.size() == 1) &&
                (first().isSingleFloat()) && (b.first().isSingleFloat()) && op.singleResult()) {
            newvalue = AbstractOperation.binary_operation(b.first().toDouble(), op, first().toDouble());
            return new FloatIntervalSet(new FloatInterval(newvalue, newvalue, false, false));
        }
        // From here at least one side may be bottom only if the fast path was skipped; nil cases
        // are handled generically before the switch.
        if (isBottomElement() || b.isBottomElement()) {
            return (AbstractIntervalSet) genericNilHandlingBinaryOperation(b, op, this);
        }
        switch (op) {
            // Example: this=[0,10], b=[0,5]. Since 0 is not below 0, newl stays 0. Since 10 > 5,
            // newu becomes +infinity, right-open. The result is [0,+inf), joined with this.
            case WIDEN:
                // bounds of this that exceed those of b are widened to infinity
                newl = b.getLowestBound();
                if (this.getLowestBound() < newl) {
                    newl = MIN;
                    newleftopen = true;
                }
                newu = b.getHighestBound();
                if (this.getHighestBound() > newu) {
                    newu = MAX;
                    newrightopen = true;
                }
                FloatIntervalSet result = new FloatIntervalSet(new FloatInterval(newl, newu, newleftopen, newrightopen));
                // Dispatches via the (op, FloatIntervalSet) overload, which ends in
                // result.binary_operation(this, JOIN).
                return this.binary_operation(AbstractOperation.OP2.JOIN, result);

            case JOIN:
            case NARROW:
                if (b.isBottomElement()) return this;
                if (this.isBottomElement()) return b;
                return this.join(b);

            case DIV:
                // The left operand b divides by this; see division.
                return new FloatIntervalSet(b.division(this));

            case MEET:
                if (b.isBottomElement()) return b;
                if (this.isBottomElement()) return this;
                return new FloatIntervalSet(applyPairwiseAndMerge(op, b));

            case MOD:
                // No precision is tracked for MOD; the result is always the shared top element.
                return constFull;

            case ADD:
                // The identity test against the shared top skips pairwise work when either side is
                // exactly that instance.
                if (this == constFull || b == constFull) return constFull;
                return new FloatIntervalSet(applyPairwiseAndMerge(AbstractOperation.OP2.ADD, b));

            case SUB:
                if (this == constFull || b == constFull) return constFull;
                // Operands are swapped so that b, the left operand, is the receiver of the
                // pairwise subtraction.
                return new FloatIntervalSet(b.applyPairwiseAndMerge(AbstractOperation.OP2.SUB, this));

            case MUL:
            case AND:
            case OR:
            case XOR:
                return new FloatIntervalSet(applyPairwiseAndMerge(op, b));

            case EQ:
            case GT:
            case GE:
                return comparisonOperator(op, b);

            case FEQ:
            case FGT:
            case FGE:
                // Float comparisons give the integer-domain "maybe" constant, not a computed truth
                // value.
                return IntervalSet.getConstMaybe();

            case SUBSETEQ: // b is subset of this !
                return b.isSubsetOrEqual(this);
            default: throw new AssertionError();
        }
    }

    @Override
    public AbstractValue binary_operation(AbstractOperation.OP2 op, AbstractValue b) {
        // The other operand becomes the receiver with this as the parameter. Each route ends in
        // the typed overload with the left operand as its parameter.
        return b.binary_operation(this, op); // let the other class handle this
    }
    @Override
    public AbstractValue binary_operation(AbstractValue b, AbstractOperation.OP2 op) {
        return b.binary_operation(op, this); // let the other class handle this
    }

    @Override
    public FloatIntervalSet binary_operation(AbstractOperation.OP2 op, FloatIntervalSet b) {
        return (FloatIntervalSet) b.binary_operation(this, op);
    }

    /**
     * This method executes a given operation on all Intervals stored in this Set.
     *
     * @param op The OP1 to apply to all Intervals.
     * @return A new FloatIntervalSet containing the results of op on all elements of this set.
     */
    private FloatIntervalSet applyForAll(AbstractOperation.OP1 op) {
        FloatIntervalSet newSet = new FloatIntervalSet();
        for (AbstractValue a : this) {
            newSet.add(a.unary_operation(op));
        }
        return newSet;
    }

    @Override
    public AbstractValue unary_operation(AbstractOperation.OP1 op) {
        IntervalSet is;
        // Nil input goes to generic handling before any element is read.
        if (this.isBottomElement()) return genericNilHandlingUnaryOperation(op, this);
        // A set holding one integer value is handled exactly: INT_TO_REAL gives a float point, and
        // any other op is computed on the long and returned as an integer IntervalSet point.
        if (this.isSingleInteger()) {
            if (op == AbstractOperation.OP1.INT_TO_REAL) {
                long newvalue = this.toLong();
                return new FloatInterval(newvalue, newvalue, false, false);
            } else {
                long newvalue = AbstractOperation.unary_operation(op, this.toLong());
                return new IntervalSet(new Interval(newvalue, newvalue, false, false));
            }
        }

        switch (op) {
            // MIN uses the first interval and MAX the last, because comparator order puts the
            // lowest values first.
            case MIN:
                if (this.isBottomElement()) {
                    return getBottomElement();
                } else {
                    return new FloatIntervalSet(first().unary_operation(AbstractOperation.OP1.MIN));
                }
            case MAX:
                if (this.isBottomElement()) {
                    return getBottomElement();
                } else {
                    return new FloatIntervalSet(last().unary_operation(AbstractOperation.OP1.MAX));
                }
            case NEG:
                return applyForAll(op);
            case LNOT:
                // A single point [0,0] maps to TRUE and a single [1,1] to FALSE, per toTernary.
                // Anything else gives MAYBE.
                if (this.size() == 1 && first().toTernary() == Ternary.FALSE) {
                    return Interval.getConstTrue();
                } else if (this.size() == 1 && first().toTernary() == Ternary.TRUE) {
                    return Interval.getConstFalse();
                } else {
                    return Interval.getConstMaybe();
                }
            case BNOT:
                return Interval.getConstFull();
            // Rounding ops return the set unchanged, keeping every value it already allows.
            case ROUND:
            case FLOOR:
            case CEIL:
            case TRUNC:
                return this;
            case INT_TO_REAL:
                return this;
            // Each interval is converted separately, and the pieces are collected in an integer
            // IntervalSet.
            case REAL_TO_INT:
                is = new IntervalSet();
                for (AbstractValue v : this) {
                    is.add(v.unary_operation(AbstractOperation.OP1.REAL_TO_INT));
                }
                return is;
        }
        // Reached only for an OP1 not listed in the switch.
        throw new AssertionError();
    }

    @Override
    public long toLong() {
        throw new AssertionError();
    }

    @Override
    public double toDouble() {
        // Valid only for a one-element set; for a point interval the lower bound is its value.
        assert (set.size() == 1);
        return ((FloatInterval) set.first()).getLowerBound();
    }

    @Override
    public Ternary toTernary() {
        // Only bounds are compared, not openness. [1,1] is TRUE, [0,0] is FALSE, an empty set is
        // NIL, and anything else is MAYBE.
        if (set.size() == 1 && ((FloatInterval) set.first()).getLowerBound() == 1.0 && ((FloatInterval) set.first()).getUpperBound() == 1.0) {
            return Ternary.TRUE;
        } else if (set.size() == 1 && ((FloatInterval) set.first()).getUpperBound() == 0.0 &&
                ((FloatInterval) set.first()).getLowerBound() == 0.0) {
            return Ternary.FALSE;
        } else if (set.size() == 0) {
            return Ternary.NIL;
        } else {
            return Ternary.MAYBE;
        }
    }

    @Override
    public AbstractValue getBottomElement() {
        return constNil;
    }

    @Override
    public AbstractValue restrict(boolean signed, int bits) {
        // Bit width and signedness do not constrain float intervals, so no restriction is applied.
        return this;
    }

    /**
     * Finds the neighbouring pair with the smallest gap from one interval's upper bound to the
     * next's lower bound, and replaces the pair with their JOIN. Example: [0,1],[3,4],[10,12] have
     * gaps 2 and 6, so [0,1] and [3,4] are merged.
     */
    @Override
    protected boolean mergeClosestIntervals() {
        FloatInterval mina = (FloatInterval) set.first();
        FloatInterval minb = (FloatInterval) set.last();
        double mindist = Double.MAX_VALUE;
        double dist = 0;

        boolean first = true;
        FloatInterval a = null;
        FloatInterval b;
        for (AbstractValue obj: set) {
            b = (FloatInterval) obj;
            if (!first) {
                dist = b.getLowerBound() - a.getUpperBound();
                if (dist < mindist) {
                    mina = a;
                    minb = b;

                    mindist = dist;
                }
            } else {
                first = false;
            }
            a = b;
        }

        set.remove(mina);
        set.remove(minb);
        return set.add(mina.binary_operation(minb, AbstractOperation.OP2.JOIN));
    }


    /**
     * Lower bound of the first interval in comparator order. A null first element raises
     * AssertionError.
     */
    public double getLowestBound() {
        FloatInterval interval = (FloatInterval) set.first();
        if (interval != null) {
            return interval.getLowerBound();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Upper bound of the last interval in comparator order. A null last element raises
     * AssertionError.
     */
    public double getHighestBound() {
        FloatInterval interval = (FloatInterval) set.last();
        if (interval != null) {
            return interval.getUpperBound();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Returns the parts of interval lying below and above current, each defaulting to current's
     * bottom element. Example: interval=[0,10], current=[3,5] closed gives [0,3) and (5,10]. Each
     * part's inner end has the opposite openness of current's matching end.
     */
    @Override
    protected AbstractValue[] subtractRange(AbstractInterval current,
                                            AbstractInterval interval) {
        FloatInterval a = (FloatInterval) current;
        FloatInterval b = (FloatInterval) interval;
        FloatInterval[] result = new FloatInterval[]{
                (FloatInterval) a.getBottomElement(),
                (FloatInterval) a.getBottomElement()
        };

        if ((a.getLowerBound() >= b.getLowerBound() &&
                a.getLowerBound() <= b.getUpperBound())) {
            result[0] = createValidInterval(b.getLowerBound(),
                    a.getLowerBound(),
                    b.getLeftOpenness(),
                    !a.getLeftOpenness());
        }

        if ((a.getUpperBound() <= b.getUpperBound() &&
                a.getUpperBound() >= b.getLowerBound())) {
            result[1] = createValidInterval(a.getUpperBound(),
                    b.getUpperBound(),
                    !a.getRightOpenness(),
                    b.getRightOpenness());
        }
        return result;
    }

    /**
     * A point with an open end holds no value, as in [3,3), so it becomes the bottom set's first
     * element instead.
     */
    private FloatInterval createValidInterval(double lower, double upper, boolean leftOpen,
                                              boolean rightOpen) {
        if (lower == upper && (leftOpen || rightOpen)) {
            return (FloatInterval) ((AbstractIntervalSet) getBottomElement()).first();
        }
        return new FloatInterval(lower, upper, leftOpen, rightOpen);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * The receiver is the dividend and b the divisor. Both capacities are raised for the duration,
     * because splitting b can add elements, and both are lowered again before returning.
     */
    private Collection<AbstractValue> division(FloatIntervalSet b) {
        Collection<AbstractValue> result = new FloatIntervalSet();
        FloatIntervalSet usedB;

        b.increaseMaxElements();
        this.increaseMaxElements();
        // Tests coverage of the closed point [0,0], so an interval that only touches zero at an
        // open end does not count.
        boolean covers0_b = b.covers(zero_interval);
        boolean covers0_this = this.covers(zero_interval);

        if (covers0_b) {
            FloatInterval temp;
            usedB = new FloatIntervalSet();
            // Any divisor interval containing zero is split so that no piece divides by zero.
            // Example: [-2,3] becomes [-2,0) and (0,3].
            for (AbstractValue v : b) {
                temp = (FloatInterval) v;
                // if the interval contains zero
                if (temp.getLowerBound() <= 0.0 && temp.getUpperBound() >= 0.0) {
                    // split it at zero
                    usedB.add(new FloatInterval(temp.getLowerBound(), 0.0, temp.getLeftOpenness(), true));
                    usedB.add(new FloatInterval(0.0, temp.getUpperBound(), true, temp.getRightOpenness()));
                } else {
                    usedB.add(temp);
                }
            }
        } else {
            usedB = b;
        }

        result.addAll(applyPairwiseAndMerge(AbstractOperation.OP2.DIV, usedB));
        // 0/0 is possible only when both sides include zero, so NaN is then added, making room
        // first if the result is full.
        if (covers0_this && covers0_b) {
            if (((FloatIntervalSet) result).getFreeSpace() <= 0) {
                ((FloatIntervalSet) result).increaseMaxElements();
            }
            if (!result.contains(FloatInterval.constNaN)) {
                result.add(FloatInterval.constNaN);
            }
        }
        b.decreaseMaxElements();
        this.decreaseMaxElements();
        return result;
    }


    public boolean isNaN() {
        for (AbstractValue v : this) {
            if (((FloatInterval) v).isNaN()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AbstractValue getBottomElement(PlcVariable var) {
        return constNil;
    }

    @Override
    public boolean isTopElement(PlcType type) {
        // True for a single element that is either the shared top instance or top for the given
        // PLC type.
        return this.size() == 1 && (this == constFull || this.first().isTopElement(type));
    }

    @Override
    public AbstractIntervalSet binary_operation(IntervalSet b, AbstractOperation.OP2 op) {
        if (b.isBottomElement()) {
            switch (op) {
                case JOIN:
                case WIDEN:
                    return this;
                case MEET:
                    return (AbstractIntervalSet) IntervalSet.getConstNil();
                case SUBSETEQ:
                    return IntervalSet.getConstTrue();
                default:
                    return b;
            }
        } else if (this.isBottomElement()) {
            switch (op) {
                case JOIN:
                case WIDEN:
                    return b;
                case MEET:
                    return (AbstractIntervalSet) b.getBottomElement();
                case SUBSETEQ:
                    return IntervalSet.getConstFalse();
                default:
                    return this;
            }
        }
        throw new AssertionError();
    }

    @Override
    public AbstractIntervalSet binary_operation(AbstractOperation.OP2 op, IntervalSet b) {
        return super.binary_operation(op, b);
    }

    @Override
    public boolean add(AbstractValue e) {
        assert e instanceof FloatInterval;
        FloatInterval f = (FloatInterval) e;
        // Every NaN interval is stored as the shared constNaN, and at most once. Adding NaN
        // returns true even when it was already present.
        if (f.isNaN()) {
            if (!contains(FloatInterval.constNaN)) {
                super.add(FloatInterval.constNaN);
            }
            return true;
        }
        return super.add(e);
    }

    /**
     * This Comparator is used to compare AbstractValues in FloatIntervalSets.
     * Because of this, every AbstractValue will be a FloatInterval.
     */
    public static class FloatIntervalComparator implements Comparator<AbstractValue> {
        /**
         * Compare for FloatIntervals.
         * NaN sorts before all other intervals, followed by empty intervals.
         */
        @Override
        public int compare(AbstractValue first, AbstractValue second) {
            FloatInterval interval1 = (FloatInterval) first;
            FloatInterval interval2 = (FloatInterval) second;
            if (interval1.isNaN()) {
                return interval2.isNaN() ? 0 : -1;
            } else if (interval2.isNaN()) {
                return 1;
            }
            // An interval whose lower bound is above its upper bound sorts before any non-NaN
            // interval.
            if (interval1.getLowerBound() > interval1.getUpperBound()) {
                return -1;
            }
            if (interval2.getLowerBound() > interval2.getUpperBound()) {
                return 1;
            }
            if (interval1.getUpperBound() < interval2.getLowerBound()) {
                return -1;
            }
            if (interval1.getLowerBound() > interval2.getUpperBound()) {
                return 1;
            }
            // Touching at one point with both sides open leaves a gap, so the two are kept
            // distinct and ordered.
            if (interval1.getUpperBound() == interval2.getLowerBound() &&
                    interval1.getRightOpenness() && interval2.getLeftOpenness()) {
                return -1;
            }
            if (interval1.getLowerBound() == interval2.getUpperBound() &&
                    interval1.getLeftOpenness() && interval2.getRightOpenness()) {
                return 1;
            }
            return 0;
        }
    }
}
