package arcade.simulator.plc.splitter;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.analyses.StatePredicate;

import java.util.Vector;

/**
 * Splitter that assigns the top element to all inputs and produces a single successor.
 */
public class PlcSplitterTop extends PlcSplitter {

	/**
	 * This operator returns true, if the splitter can produce more successors.
	 * @return has more successors states
	 */
	private boolean hasNext = true;


	protected AbstractValue domain;
	
	private Vector<PlcVariable> inputs;
	
	
	/**
	 * Never splits; getNumberOfSuccessors is always 1.
	 */
	public PlcSplitterTop(AbstractValue domain, Vector<PlcVariable> inputs) {
		this.domain = domain;
		this.inputs = inputs;
	}

	/**
	 * Returns the number of successors that this {@link PlcSplitter} can generate.
	 * 
	 * @param throwException Allow constructs that return always null or false to throw an exception instead? 
	 * @return number of successors
	 */
	@Override
	public int getNumberOfSuccessors(boolean throwException) {
		return 1;
	}
	
	@Override
	public boolean hasNext() {
		// This class keeps its own flag; setHasNext in PlcSplitter does not change it.
		return hasNext;
	}
	
	@Override
	public void reset() {
		hasNext = true;
	}
	
	@Override
	public void set() {
		// Each input gets the top element for its own type, so the single successor leaves every
		// input unconstrained.
		for (PlcVariable input : inputs) {
			AbstractValue top = domain.getTopElement(input);
			PlcOperand.RValue topOperand = new PlcOperand.AbstractValueOp(top, input.getType());
			input.assignValue(topOperand);
		}
	}

	@Override
	public void prepareNext() {
		// The first call already ends enumeration, so only one successor is produced.
		hasNext = false;
		// Set eagerly to premature detect errors
		set();
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public String successorsToString() {
		return "bottom";
	}

	@Override
	public Lemmata.Lemma getLemma() {
		assert false;
		return null;
	}
	
	@Override
	public RefineReason getReason() {
		return null;
	}
	
	@Override
	public StatePredicate toStatePredicate(StatePredicate parent, int idx) {
		throw new AssertionError();
	}

}
