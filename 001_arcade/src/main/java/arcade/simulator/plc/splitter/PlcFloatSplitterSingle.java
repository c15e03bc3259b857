/*
 * Splits a float variable into single values between a minimum and a maximum, which default to the
 * bounds of the variable's type. prepareNext moves the shared value field from min upward in steps
 * of 1, clamped to max, and clears hasNext once max is reached. reset puts value back at max so
 * the next prepareNext starts again at min. The iterator keeps its own position and yields every
 * representable double from min to max as a point interval.
 */
package arcade.simulator.plc.splitter;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.analyses.StatePredicate;

import java.util.Iterator;

/**
 * A slow version of a {@link arcade.simulator.plc.abstractiondomain.FloatInterval} splitter that splits up each value
 * of the float in order.
 * <p>
 * This is one of the last straws if more efficient versions of splitting up float values don't apply.
 */
public class PlcFloatSplitterSingle extends PlcVariableSplitter {

    protected double min;
    protected double max;
    /**
     * Starts at max, which prepareNext takes as the signal to wrap to min.
     */
    protected double value;
    protected RefineReason reason;
    
    /**
     * Constructor
     * 
     * @param input Input variable
     * @param reason Refinement reason
     */
    public PlcFloatSplitterSingle(PlcVariable input, RefineReason reason) {
        this(input, input.getType().lowerBound(), input.getType().upperBound(), reason);
    }
    
    /**
     * Constructor
     * 
     * @param input Input variable
     * @param min Minimum bound
     * @param max Maximum bound
     * @param reason Refinement reason
     */
    public PlcFloatSplitterSingle(PlcVariable input, double min, double max, RefineReason reason) {
        super(input);
        this.min = min;
        this.max = max;
        this.value = max;
        this.reason = reason;
    }
    
    @Override
    public int getNumberOfSuccessors(boolean throwException) {
        // No count is derived from the range; the largest int value is always reported.
        return Integer.MAX_VALUE;
    }

    @Override
    public void prepareNext() {
        // With min 0 and max 2.5, successive calls give 0, 1, 2, then min(3, 2.5) = 2.5, which
        // ends the run. When min equals max, the first call already lands on max, so there is a
        // single value.
        if (value >= max) {
            value = min;
        } else {
            value = Math.min(value + 1, max);
        }
        
        if (value == max) {
            setHasNext(false);
        }
        
        set();
    }

    @Override
    public void reset() {
        super.reset();
        value = max;
    }
    
    @Override
    public void set() {
        throw new AssertionError();
    }
    
    @Override
    public String toString() {
        return input.toString() + " = " + value;
    }
    
    @Override
    public String successorsToString() {
        return input.getIdentifierName() + " of type " + input.getType().getIdentifierName() + " [" + min + ", " + max + "]";
    }
    
    @Override
    public Lemmata.Lemma getLemma() {
        return new Lemmata.Lemma(input, Predicate.singleValue, reason);
    }

    @Override
    public RefineReason getReason() {
        return reason;
    }

    @Override
    public StatePredicate toStatePredicate(StatePredicate parent, int childId) {
        return new StatePredicate.SingleValue(parent, childId, input);
    }

    @Override
    public Iterator<AbstractValue> iterator(final AbstractValue domain) {
        
        return new Iterator<AbstractValue>() {

            // Each iterator has its own cursor, so iterating changes neither value nor the
            // variable.
            double currentValue = min;
            boolean done = false;
            
            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public AbstractValue next() {
                AbstractValue v = domain.fromFloatInterval(new FloatInterval(currentValue, currentValue, false, false));
                if (max == currentValue) {
                    done = true;
                }
                // Math.nextUp moves to the next larger representable double, a much finer step
                // than prepareNext's step of 1. The run stops after the value equal to max has
                // been returned.
                currentValue = Math.nextUp(currentValue);
                return v;
            }

            @Override
            public void remove() {
                throw new AssertionError();
            }
            
        };
        
    }
    
}
