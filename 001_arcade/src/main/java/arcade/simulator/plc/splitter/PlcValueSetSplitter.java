/*
 * Partitions the concrete value set of one numeric PLC variable by a predicate's pivot into one or
 * two value sets, then hands them out one at a time as abstract values of that variable. The
 * constructor fixes the sets. prepareNext advances the shared cursor cur and calls set, which
 * writes the selected set into the variable. reset rewinds cur to -1 for a replay, and iterator
 * visits the same sets with an independent counter.
 */
package arcade.simulator.plc.splitter;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.ValueSet;
import arcade.simulator.plc.analyses.StatePredicate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Defines the value set of a numerical {@link PlcVariable var} that are used by the concretization {@link Splitter component}.
 * Can only abstract variables and simulate a step-by-step refinement!
 */
public class PlcValueSetSplitter extends PlcVariableSplitter {

	/** Value sets of this {@link PlcVariableSplitter} */
	protected final ValueSet[] valueSets;
	
	/** Iteration counter */
	int cur = -1;	// start with -1
	
	/** Stores the predicate this {@link Splitter} is supposed to split */
	Predicate  predicate;
	
	/** Stores the reason why this {@link Splitter} is supposed to split */
	RefineReason reason;
	
	/**
	 * Constructs a new PlcValueSetSplitter that splits a ValueSet once.
	 */
	public PlcValueSetSplitter(PlcVariable input, Predicate refinement, RefineReason reason, ValueSet domain) {
		super(input);
		predicate = refinement;
		this.reason  = reason;

		// Strict split with the pivot in the upper set: domain {1,5,9} with pivot 5 gives {1} and
		// {5,9}.
		switch(refinement.getType()) {
		case LESS_THAN:
		case GREATER_EQUAL:
			final Set<Long> less1 = new HashSet<Long>();
			final Set<Long> greater1 = new HashSet<Long>();
			for (long i : domain) {
				if (i < predicate.getPivot()) {
					less1.add(i);
				} else {
					greater1.add(i);
				}
			}

			// If every value falls on one side, only one set is produced. The assert requires a
			// non-empty domain.
			if (less1.isEmpty()) {
				assert !greater1.isEmpty();
				valueSets = new ValueSet[1];
				valueSets[0] = new ValueSet(greater1);
			} else if (greater1.isEmpty()) {
				valueSets = new ValueSet[1];
				valueSets[0] = new ValueSet(less1);
			} else {
				valueSets = new ValueSet[2];
				valueSets[0] = new ValueSet(less1);
				valueSets[1] = new ValueSet(greater1);
			}
			break;
		case GREATER_THAN:
		case LESS_EQUAL:
			final Set<Long> less2 = new HashSet<Long>();
			final Set<Long> greater2 = new HashSet<Long>();
			for (long i : domain) {
				// The pivot goes to the lower set: {1,5,9} with pivot 5 gives {1,5} and {9}.
				if (i <= predicate.getPivot()) {
					less2.add(i);
				} else {
					greater2.add(i);
				}
			}

			if (less2.isEmpty()) {
				assert !greater2.isEmpty();
				valueSets = new ValueSet[1];
				valueSets[0] = new ValueSet(greater2);
			} else if (greater2.isEmpty()) {
				valueSets = new ValueSet[1];
				valueSets[0] = new ValueSet(less2);
			} else {
				valueSets = new ValueSet[2];
				valueSets[0] = new ValueSet(less2);
				valueSets[1] = new ValueSet(greater2);
			}
			break;
		case EQUALS:
			// Always two sets, the pivot alone and the domain without it, whether or not the pivot
			// occurs in the domain.
			valueSets = new ValueSet[2];
			valueSets[0] = new ValueSet(predicate.getPivot());
			valueSets[1] = domain.without(predicate.getPivot());
			break;
		default:
			throw new AssertionError("PlcValueSetSplitter mustn't be called with SINGLE_VALUE");
		}
	}

	/////////////////////
	// IMPLEMENTATION	
	/////////////////////	
	
	@Override
	public void prepareNext() {
		// With two sets, the first call selects index 0 and the second selects index 1 and clears
		// hasNext.
		cur++;
		if (cur + 1 >= valueSets.length) {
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
		// The current value supplies only the abstract domain that converts valueSets[cur]. This
		// needs cur at a valid index, so prepareNext must run first.
		AbstractValue domain = input.makeRValue().asAbstractValue(null);
		input.assignValue(new PlcOperand.AbstractValueOp(domain.fromValueSet(this.valueSets[cur], input), input.getElementaryType()));
	}
	
	@Override
	public int getNumberOfSuccessors(boolean throwException) {
		return valueSets.length;
	}
	
	@Override
	public String toString() {
		// Any cur other than 0 or 1, including -1 before the first prepareNext, prints a
		// placeholder instead of indexing the array.
		if (cur != 0 && cur != 1) return "Nothing to set";
		return input.toString() + " = " + valueSets[cur];
	}

	
	@Override
	public String successorsToString() {
		// The array holds one or two sets, so both lengths are handled here.
		if (valueSets.length < 2) return input + " " + valueSets[0];
		return input + " " + valueSets[0] + ", " + valueSets[1];
	}

	@Override
	public Lemmata.Lemma getLemma() {
		return new Lemmata.Lemma(this.input, predicate, reason);
	}
	
	@Override
	public RefineReason getReason() {
		return reason;
	}
	
	@Override
	public StatePredicate toStatePredicate(StatePredicate parent, int idx) {
		// This splitter yields no state predicate; calling this always throws.
		throw new AssertionError();
	}

	@Override
	public Iterator<AbstractValue> iterator(AbstractValue domain) {
			return new Iterator<AbstractValue>() {
			int current = 0;
			
			@Override
			public boolean hasNext() {
				if(current >= valueSets.length) return false;
				else return true;
			}

			@Override
			public AbstractValue next() {
				AbstractValue returnValue = domain.fromValueSet(valueSets[current], input);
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
