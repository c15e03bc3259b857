package arcade.simulator.plc.splitter;

import arcade.simulator.plc.analyses.StatePredicate;

/**
 * Interface for {@link Splitter} components in {@link PlcStates}, that split {@link PlcState states}.
 * Splitters are components that manage the set of successors (called spawnees in this thread)
 * of a {@link PlcState} q during the stepper phase.
 */
public abstract class PlcSplitter {

	/**
	 * This operator returns true, if the splitter can produce more successors.
	 * @return has more successors states
	 */
	private boolean hasNext = true;
	/**
	 * Starts true. The default prepareNext clears it, so a splitter that does not override yields
	 * exactly one successor.
	 */
	public boolean hasNext() {
		return hasNext;
	}
	
	/**
	 * Prepares a splitter to create the next successor or spawnee
	 */
	public void prepareNext() {
		hasNext = false;
	}

	/**
	 * Returns the number of successors that this {@link PlcSplitter} can generate.
	 * 
	 * @param throwException Allow constructs that return always null or false to throw an exception instead? 
	 * @return number of successors
	 */
	public abstract int getNumberOfSuccessors(boolean throwException);

	/**
	 * Returns a string representation of all successors.
	 * @return string representation
	 */
	public abstract String successorsToString();


	/** Creates a Lemma for this {@link PlcSplitter}
	 */
	public abstract Lemmata.Lemma getLemma();
	
	/** Returns the RefineReason describing why this {@link PlcSplitter} was created */
	public abstract RefineReason getReason();
	
	/**
	 * Returns true iff this is a valid splitter and if it splits a state.
	 */
	public boolean needToSplitState() {
		// Default is no split. Variable splitters override this.
		return false;
	}
	
	/**
	 * Converts the splitter into the predicate that defines a single split
	 * @return predicate that defines the split
	 */
	public abstract StatePredicate toStatePredicate(StatePredicate parent, int childId);

	// HELPER
	//
	protected void setHasNext(boolean value) {
		hasNext = value;
	}
	
	/**
	 * Allows enumeration to restart. Subclasses with a cursor also rewind it here.
	 */
	public void reset() {
		hasNext = true;
	}
	
	/**
	 * Sets the current spawnee state.
	 */
	public void set() {};
}
