/*
 * Splits a variable's IntervalSet value by a comparison predicate into one or two parts. Each part
 * is the meet of the value with a complementary range of longs, and the parts are stored in
 * intervalSets. prepareNext advances cur and assigns the current part to the variable through set.
 * reset rewinds cur to -1 so the next prepareNext starts at the first part. The iterator and
 * toStatePredicate read the same parts without touching cur.
 */
package arcade.simulator.plc.splitter;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;
import arcade.simulator.plc.analyses.StatePredicate;
import arcade.util.ArrayUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A splitter that splits up a single input variable with an {@link IntervalSet} value.
 */
public class PlcIntervalSetSplitter extends PlcVariableSplitter {

    protected final IntervalSet[] intervalSets;
    /**
     * A value of -1 means no part is selected yet; prepareNext increments cur before set reads it.
     */
    private int cur = -1;
    private final Predicate predicate;
    private final RefineReason reason;

    /**
     * Constructor
     * 
     * @param var Input variable
     * @param p Predicate with which to split {@link IntervalSet} <code>s</code>
     * @param r Refinement reason
     * @param s The value with which to initialize <code>intervalSets</code>.
     */
    public PlcIntervalSetSplitter(PlcVariable var, Predicate p, RefineReason r, IntervalSet s) {
        super(var);
        predicate = p;
        reason = r;
        IntervalSet lessThan, greaterEquals, lessEqual, greaterThan, equals, notEquals;

        assert p.getType() != Predicate.Type.SINGLE_VALUE : "Cannot refine SINGLE_VALUE with this splitter";

        switch (p.getType()) {
        case LESS_THAN:
        case GREATER_EQUAL:
            // The lowest bound used here is Long.MIN_VALUE + 1.
            if (p.getPivot() > Long.MIN_VALUE + 1) {
                lessThan = (IntervalSet) s.binary_operation(new IntervalSet(new Interval(Long.MIN_VALUE + 1, p.getPivot() - 1L, false, false)), AbstractOperation.OP2.MEET);
            } else {
                lessThan = IntervalSet.getConstNil();
            }

            greaterEquals = (IntervalSet) s.binary_operation(new IntervalSet(new Interval(p.getPivot(), Long.MAX_VALUE, false, false)), AbstractOperation.OP2.MEET);

            // Only an empty lower part is dropped. For s = [12, 20] and pivot 10 the result is the
            // single set [12, 20]. The upper part is kept even when it is empty.
            if (lessThan.isBottomElement()) {
                intervalSets = new IntervalSet[1];
                intervalSets[0] = greaterEquals;
            } else {
                intervalSets = new IntervalSet[2];
                intervalSets[0] = lessThan;
                intervalSets[1] = greaterEquals;
            }
            break;
            
        case LESS_EQUAL:
        case GREATER_THAN:
            // The guard stops pivot + 1 from overflowing. With pivot 5, lessEqual becomes s meet
            // [MIN+1, 5] and greaterThan becomes s meet [6, MAX], and lessEqual is placed first.
            if (p.getPivot() < Long.MAX_VALUE) {
                greaterThan = (IntervalSet) s.binary_operation(new IntervalSet(new Interval(p.getPivot() + 1L, Long.MAX_VALUE, false,
                        false)), AbstractOperation.OP2.MEET);
            } else {
                greaterThan = IntervalSet.getConstNil();
            }
        
            lessEqual = (IntervalSet) s.binary_operation(new IntervalSet(new Interval(Long.MIN_VALUE + 1, p.getPivot(), false, false)), AbstractOperation.OP2.MEET);
            
            if (greaterThan.isBottomElement()) {
                intervalSets = new IntervalSet[1];
                intervalSets[0] = lessEqual;
            } else {
                intervalSets = new IntervalSet[2];
                intervalSets[0] = lessEqual;
                intervalSets[1] = greaterThan;
            }
            break;


        case EQUALS:
            // Both parts are always kept, even when one of them is empty. Pivot 0 on s = [-3, 3]
            // gives equals [0, 0] and notEquals [-3, -1] together with [1, 3].
            equals = (IntervalSet) s.binary_operation(new IntervalSet(new Interval(p.getPivot(), p.getPivot(), false, false)), AbstractOperation.OP2.MEET);
            
            Set<Interval> notEqualsIntervals = new HashSet<Interval>();
            // Each half of the complement is added only when its range exists: a pivot at MIN+1
            // has no lower half, and a pivot at MAX has no upper half.
            if (p.getPivot() > Long.MIN_VALUE + 1) {
                notEqualsIntervals.add(new Interval(Long.MIN_VALUE + 1, p.getPivot() - 1L, false, false));
            }
            if (p.getPivot() < Long.MAX_VALUE) {
                notEqualsIntervals.add(new Interval(p.getPivot() + 1L, Long.MAX_VALUE, false, false));
            }
            
            notEquals = (IntervalSet) s.binary_operation(new IntervalSet(notEqualsIntervals), AbstractOperation.OP2.MEET);
            
            intervalSets = new IntervalSet[2];
            intervalSets[0] = equals;
            intervalSets[1] = notEquals;
            break;


        default:
            // Any other predicate type leaves intervalSets null and fails the assertion when
            // assertions are enabled.
            intervalSets = null;
            assert(false);
        }
    }

    @Override
    public int getNumberOfSuccessors(boolean throwException) {
        return intervalSets.length;
    }

    @Override
    public String successorsToString() {
        return input + " " + ArrayUtil.join(intervalSets, ", ");
    }

    @Override
    public RefineReason getReason() {
        return reason;
    }

    @Override
    public StatePredicate toStatePredicate(StatePredicate parent, int childId) {
        // Each part is reduced to a single Interval through toInterval, in the same order as
        // intervalSets.
        Interval[] asIntervals = new Interval[intervalSets.length];
        for (int i = 0; i < asIntervals.length; i++) {
            asIntervals[i] = intervalSets[i].toInterval();
        }
        return new StatePredicate.Intervals(parent, childId, input, predicate, asIntervals);
    }

    @Override
    public Lemmata.Lemma getLemma() {
        return new Lemmata.Lemma(input, predicate, reason);
    }

    @Override
    public void prepareNext() {
        cur++;
        // With two parts, the first call sets cur to 0 and keeps hasNext; the second sets cur to 1
        // and clears it. With a single part, the first call clears it.
        if (cur + 1 >= intervalSets.length) {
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
        // The variable's current value is read only to get the abstract domain that converts the
        // selected part. cur must already have been advanced by prepareNext, because indexing at
        // -1 fails.
        AbstractValue domain = input.makeRValue().asAbstractValue(null);
        input.assignValue(new PlcOperand.AbstractValueOp(domain.fromIntervalSet(intervalSets[cur]), input.getElementaryType()));
    }

    @Override
    public Iterator<AbstractValue> iterator(final AbstractValue domain) {
        return new Iterator<AbstractValue>() {
            // Counts independently of cur, so iterating neither changes the selection nor assigns
            // the variable.
            int current = 0;

            @Override
            public boolean hasNext() {
                if (current < intervalSets.length) {
                    return true;
                }
                return false;
            }

            @Override
            public AbstractValue next() {
                IntervalSet i = intervalSets[current];
                AbstractValue returnValue = domain.fromIntervalSet(i);
                current++;
                return returnValue;
            }

            @Override
            public void remove() {
                throw new ShouldNotBeReachableError();
            }

        };
    }
}
