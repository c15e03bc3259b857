package arcade.simulator.plc.splitter;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.analyses.StatePredicate;
import arcade.util.ArrayUtil;

import java.util.Iterator;

/**
 * A special splitter created when {@link arcade.simulator.plc.abstractiondomain.FloatInterval} crosses the boundaries
 * of a {@link Predicate}.
 */
public class PlcFloatIntervalSplitter extends PlcVariableSplitter {

    /**
     * Holds two or three pieces. cur stays -1 until the first prepareNext, so set and toString
     * need that call first.
     */
    FloatInterval[] intervals;
    int cur = -1;
    Predicate predicate;
    RefineReason reason;
    
    /**
     * Initialize a new pair of intervals split at a mid value.
     * 
     * @param min Minimum
     * @param mid Mid value where the split happens
     * @param max Maximum
     * @param lowerLeftOpen Whether the lower left bound is open
     * @param lowerMidOpen Whether the lower mid bound is open
     * @param upperRightOpen Whether the upper right bound is open
     * @return Resulting array of intervals ready for splitting
     */
    private static final FloatInterval[] initInterval(double min, double mid, double max, boolean lowerLeftOpen, boolean lowerMidOpen, boolean upperRightOpen) {
        assert min <= mid;
        assert mid <= max;
        FloatInterval[] intervals = new FloatInterval[2];
        intervals[0] = new FloatInterval(min, mid, lowerLeftOpen, lowerMidOpen);
        // The upper piece takes the opposite openness at mid, so mid belongs to exactly one piece.
        // For example, 0, 5, 10 with lowerMidOpen gives [0,5) and [5,10].
        intervals[1] = new FloatInterval(mid, max, !lowerMidOpen, upperRightOpen);
        return intervals;
    }
    
    /**
     * Initialize a new set of three intervals around a single point pivot.
     * 
     * @param min Lower bound
     * @param mid Pivot (single point)
     * @param max Upper bound
     * @param leftOpen Whether the left bound is open
     * @param rightOpen Whether the right bound is open
     * @return An array consisting of the lower left, the single point pivot, and the upper right intervals
     */
    private static final FloatInterval[] initInterval(double min, double mid, double max, boolean leftOpen, boolean rightOpen) {
        assert min <= mid;
        assert mid <= max;
        // The pivot is open on both neighbours and appears only as the closed point piece, e.g.
        // [0,10] with pivot 5 gives [0,5), [5,5], (5,10].
        FloatInterval[] intervals = new FloatInterval[3];
        intervals[0] = new FloatInterval(min, mid, leftOpen, true);
        intervals[1] = new FloatInterval(mid, mid, false, false);
        intervals[2] = new FloatInterval(mid, max, true, rightOpen);
        return intervals;
    }

    /**
     * Initialize a new splitter from a {@link FloatInterval} and values from the refinement predicate.
     * 
     * @param input Input variable
     * @param refinement Refinement that decided to use this splitter
     * @param reason Refinement reason containing more (debugging) info
     * @param value Abstract Value <code>input</code>
     */
    public PlcFloatIntervalSplitter(PlcVariable input, Predicate refinement, RefineReason reason, FloatInterval value) {
        super(input);
        predicate = refinement;
        this.reason = reason;
        double pivot = refinement.getFloatPivot();
        switch (refinement.getType()) {
        // For x < p and x >= p the pivot goes to the upper piece.
        case LESS_THAN:
        case GREATER_EQUAL:
            intervals = initInterval(value.getLowerBound(), pivot, value.getUpperBound(), value.getLeftOpenness(), true, value.getRightOpenness());
            break;
        // For x <= p and x > p the pivot goes to the lower piece.
        case LESS_EQUAL:
        case GREATER_THAN:
            intervals = initInterval(value.getLowerBound(), pivot, value.getUpperBound(), value.getLeftOpenness(), false, value.getRightOpenness());
            break;
        case EQUALS:
            // With the pivot at or below the lower bound, this gives [pivot,pivot] and (pivot,
            // upper]. For example, [5,10] with pivot 5 gives [5,5] and (5,10].
            if (value.getLowerBound() >= pivot) {
                intervals = initInterval(pivot, pivot, value.getUpperBound(), false, false, value.getRightOpenness());
            } else if (value.getUpperBound() <= pivot) {
                // With the pivot at or above the upper bound, this gives [lower, pivot) and
                // [pivot,pivot]. For example, [0,5] with pivot 5 gives [0,5) and [5,5].
                intervals = initInterval(value.getLowerBound(), pivot, pivot, value.getLeftOpenness(), true, false);
            } else {
                intervals = initInterval(value.getLowerBound(), pivot, value.getUpperBound(), value.getLeftOpenness(), value.getRightOpenness());
            }
            break;
        default:
            assert(false);
            break;
        }
    }

    @Override
    public void prepareNext() {
        // Advances first, then clears hasNext on the last index. With three pieces, cur 0 and 1
        // keep hasNext and cur 2 clears it.
        cur++;
        if (cur + 1 >= intervals.length) {
            setHasNext(false);
        }

        set();
    }

    @Override
    public void reset() {
        super.reset();
        setHasNext(true);
        cur = -1;
    }

    @Override
    public void set() {
        // The current value serves only as a factory, so the piece is built in the same domain
        // kind.
        AbstractValue domain = input.makeRValue().asAbstractValue(null);
        input.assignValue(new PlcOperand.AbstractValueOp(domain.fromFloatInterval(intervals[cur]), input.getElementaryType()));
    }

    @Override
    public int getNumberOfSuccessors(boolean throwException) {
        return intervals.length;
    }

    @Override
    public String toString() {
        return input.toString() + " = " + intervals[cur];
    }

    @Override
    public String successorsToString() {
        return input + " " + ArrayUtil.join(intervals, ", ");
    }

    @Override
    public Lemmata.Lemma getLemma() {
        return new Lemmata.Lemma(input, predicate, reason);
    }

    @Override
    public RefineReason getReason() {
        return reason;
    }

    @Override
    public StatePredicate toStatePredicate(StatePredicate parent, int childId) {
        return new StatePredicate.FloatIntervals(parent, childId, input, predicate, intervals);
    }

    @Override
    public Iterator<AbstractValue> iterator(final AbstractValue domain) {
        // Independent of cur, so iterating does not disturb the splitter's position.
        final FloatInterval[] i = intervals;
        return new Iterator<AbstractValue>() {
            int index = 0;
            
            @Override
            public boolean hasNext() {
                if (index < i.length) {
                    return true;
                }
                return false;
            }

            @Override
            public AbstractValue next() {
                return domain.fromFloatInterval(i[index++]);
            }

            @Override
            public void remove() {
                throw new AssertionError();
            }
            
        };
    }
}
