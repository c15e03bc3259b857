/*
 * Splits the value range of one numeric PLC variable into two or three adjacent intervals around a
 * predicate's pivot, then hands them out one at a time as abstract values of that variable. The
 * constructor builds the interval array once. prepareNext advances the shared cursor cur and
 * immediately calls set, which writes the selected interval into the variable. reset returns cur
 * to -1 so the intervals can be replayed, while iterator walks the same array with its own
 * counter.
 */
package arcade.simulator.plc.splitter;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.analyses.StatePredicate;
import arcade.util.ArrayUtil;

import java.util.Iterator;

/**
 * Defines intervals over the data range of a numerical {@link PlcVariable var} that are used by the concretization {@link Splitter component}
 * 
 * Can only abstract variables and simulate a step-by-step refinement of intervals!
 */
public class PlcIntervalSplitter extends PlcVariableSplitter {

	/** Intervals of this {@link PlcVariableSplitter} */
	Interval[] intervals;
	
	/** Iteration counter */
	int cur = -1;	// start with -1
	
	/** Stores the predicate this {@link Splitter} is supposed to split */
	Predicate  predicate;
	
	/** Stores the reason why this {@link Splitter} is supposed to split */
	RefineReason reason;
	
	/**
	 * Helper function to initialize intervals for two elements
	 */
	private static final Interval[] initInterval(long amin, long amax, long bmin, long bmax, boolean isLowerNegativeInifinty,boolean isHigherPositiveInfinity) {
		// Only the first interval may reach negative infinity and only the second positive
		// infinity; the border between them stays finite.
		Interval[] intervals = new Interval[2];
		intervals[0] = new Interval(amin, amax, isLowerNegativeInifinty, false);
		intervals[1] = new Interval(bmin, bmax, false, isHigherPositiveInfinity);
		return intervals;
	}
	
	/**
	 * Helper function to initialize intervals for three elements
	 */
	private static final Interval[] initInterval(long amin, long amax, long bmin, long bmax, long cmin, long cmax, boolean isLowerNegativeInifinty, boolean isHigherPositiveInfinity) {
		// Callers pass adjacent pieces such as min..pivot-1, pivot..pivot, pivot+1..max, so these
		// asserts catch an empty piece.
		assert amin <= amax;
		assert bmin <= bmax;
		assert cmin <= cmax;
		
		Interval[] intervals = new Interval[3];
		intervals[0] = new Interval(amin, amax, isLowerNegativeInifinty, false);
		intervals[1] = new Interval(bmin, bmax, false, false);
		intervals[2] = new Interval(cmin, cmax, false, isHigherPositiveInfinity);
		return intervals;
	}

	/**
	 * Constructs new PlcIntervalSplitter that splits an interval once.
	 */
	public PlcIntervalSplitter(PlcVariable input, Predicate refinement, RefineReason reason, Interval domain) {
		super(input);
		predicate = refinement;
		this.reason  = reason;
		
		// Clamp the requested domain to what the variable's type can hold, so no interval exceeds
		// the type's bounds.
		final long min = Math.max(domain.getLowerBound(), input.getType().lowerBound());
		final long max = Math.min(domain.getUpperBound(), input.getType().upperBound());

		
		final long pivot = refinement.getPivot();


		// The predicate type only decides which side the pivot lands on. For range [0,255] and
		// pivot 10, GREATER_EQUAL and LESS_THAN give [0,9],[10,255], while GREATER_THAN and
		// LESS_EQUAL give [0,10],[11,255].
		switch(refinement.getType()) {
		case GREATER_EQUAL:
		case LESS_THAN:
			this.intervals = initInterval(min, pivot-1, pivot, max, domain.isLowerNegativeInfinity(), domain.isUpperNegativeInfinity());
			break;
		case GREATER_THAN:
		case LESS_EQUAL:
			this.intervals = initInterval(min, pivot, pivot + 1, max, domain.isLowerNegativeInfinity(), domain.isUpperNegativeInfinity());
			break;
		case EQUALS:
			// EQUALS isolates the pivot as a one-value interval. With min 10 and pivot 10 this
			// yields [10,10],[11,max]; with the pivot at or above max,
			// [min,pivot-1],[pivot,pivot]; otherwise three pieces, e.g. [0,9],[10,10],[11,255].
			if (min >= pivot) {
				this.intervals = initInterval(pivot, pivot, pivot + 1, max, domain.isLowerNegativeInfinity(), domain.isUpperNegativeInfinity());
			} else if (pivot >= max) {
				this.intervals = initInterval(min, pivot-1, pivot, pivot, domain.isLowerNegativeInfinity(), domain.isUpperNegativeInfinity());
			} else {
				this.intervals = initInterval(min, pivot-1, pivot, pivot, pivot + 1, max, domain.isLowerNegativeInfinity(), domain.isUpperNegativeInfinity());
			}
			break;
		default:
			assert false;
		}
	}

	/////////////////////
	// IMPLEMENTATION	
	/////////////////////	
	
	@Override
	public void prepareNext() {
		// cur starts at -1, so the first call selects interval 0; with three intervals hasNext
		// turns false on the third call.
		cur++;
		if (cur + 1  >= intervals.length) {
			setHasNext(false);
		}
		
		// Set eagerly to premature detect errors
		this.set();
	}

	@Override
	public void reset() {
		super.reset();
		setHasNext(true);
		cur = -1;	// start with -1
	}
	
	@Override
	public void set() {
		// The current value is read only to get its abstract domain, which converts
		// intervals[cur]; prepareNext must have run first so cur is a valid index.
		AbstractValue domain = input.makeRValue().asAbstractValue(null);
		input.assignValue(new PlcOperand.AbstractValueOp(domain.fromInterval(intervals[cur], input), input.getElementaryType()));
		
	}
	
	@Override
	public int getNumberOfSuccessors(boolean throwException) {
		return intervals.length;
	}
	
	@Override
	public String toString() {
		
		// Shows the interval at cur+1, or the last interval once cur+1 runs past the array.
		if (cur + 1  >= intervals.length) {
			return input.toString() + " = " + intervals[intervals.length -1];
		}
		else {
			return input.toString() + " = " + intervals[cur + 1];
		}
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
	public StatePredicate toStatePredicate(StatePredicate parent, int idx) {
		return new StatePredicate.Intervals(parent, idx, input, predicate, intervals);
	}
	
	@Override
	public Iterator<AbstractValue> iterator(AbstractValue domain) {
		// Its own counter leaves cur and the variable's value unchanged.
		return new Iterator<AbstractValue>() {
			int current = 0;
			
			@Override
			public boolean hasNext() {
				if(current < intervals.length) return true;
				else return false;
			}

			@Override
			public AbstractValue next() {
				Interval i = intervals[current];
				AbstractValue returnValue = domain.fromInterval(i, input);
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
