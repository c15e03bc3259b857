package arcade.simulator.plc.splitter;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcDeterminizer;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.analyses.StatePredicate;

import java.util.Iterator;

/**
 * Splitter that enumerates every single value of a variable within [min, max].
 */
public class PlcSplitterSingle extends PlcVariableSplitter {

	/** Value range enumerated by this splitter */
	protected long min, max;
	
	/** Value that is currently set */
	protected long value;
	
	/** Non-null, if spawnee's state is split and indicates which variable was split using what predicate */ 
	protected RefineReason reason;
	
	public PlcSplitterSingle(PlcVariable input, RefineReason reason) {
		this(input, input.getType().lowerBound(), input.getType().upperBound(), reason);
	}
	
	public PlcSplitterSingle(PlcVariable input, long min, long max, RefineReason reason) {
		super(input);
		this.min = min;
		this.max = max;
		// Starting at max makes the first prepareNext wrap to min. Range [3, 5] yields 3, 4, 5
		// over three calls.
		this.value = max;	//  to make prepareNext() fit
		this.reason =  reason;
	}

	/**
	 * Returns the number of successors that this {@link PlcSplitter} can generate.
	 * 
	 * @param throwException Allow constructs that return always null or false to throw an exception instead? 
	 * @return number of successors
	 */
	@Override
	public int getNumberOfSuccessors(boolean throwException) {
		// A negative difference, from min above max or from overflow on very wide ranges, is
		// saturated to Integer.MAX_VALUE.
		long succ = max - min + 1;
		assert !throwException;
		if (succ <= 0) {
			succ = Integer.MAX_VALUE;	// in case of over/underflow
		}

		return PlcDeterminizer.checkedSuccessorCountToIntWithSaturation(succ);
	}

	@Override
	public void prepareNext() {
		// Using >= also wraps a value lying above max back to min.
		if (this.value >= max) {
			this.value = min;
		} else {
			this.value++;
		}
		// With min == max the first call sets min and clears hasNext at once, giving a single
		// successor.
		if (this.value == this.max) {
			setHasNext(false);
		}
		
		// Set eagerly to premature detect errors
		this.set();
	}
	
	@Override
	public void reset() {
		super.reset();
		this.value = max;	// to make prepareNext() fit
	}
	
	@Override
	public void set() {
		input.assignValue(new PlcOperand.Int(value));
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
	public StatePredicate toStatePredicate(StatePredicate parent, int idx) {
		return new StatePredicate.SingleValue(parent, idx, input);
	}

	@Override
	public Iterator<AbstractValue> iterator(AbstractValue domain) {
		return new Iterator<AbstractValue>() {
			// Runs over min..max inclusive, independently of value.
			private long current = min;
			@Override
			public boolean hasNext() {
				if(current > max) return false;
				else return true;
			}

			@Override
			public AbstractValue next() {
				AbstractValue returnValue = domain.fromLong(current);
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
