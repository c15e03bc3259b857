/*
 * Enumerates value combinations for the PLC's inputs and refined variables, using a queue of
 * splitters that advance like an odometer, first splitter fastest. The constructor adds one
 * single-variable splitter per input, and addSplitter appends more at the back. hasNext stays
 * false until reset() is called; then each prepareNextInternal call moves to the next combination.
 */
package arcade.simulator.plc.generic;

import arcade.errors.SimulatorError;
import arcade.simulator.plc.PlcDeterminizer;
import arcade.simulator.plc.PlcHardware;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.PlcSplitterSingle;
import arcade.simulator.plc.splitter.RefineReason;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Vector;

/**
 * A PlcGenericDeterminizer uses a list of PlcSplitter. Those splitters will determinize the {@link PlcHardware}
 * by refining (splitting) input or state variables of the {@link PlcHardware}. Splitters are called in a nested loop.
 */
public class PlcGenericDeterminizer extends PlcDeterminizer {

	protected ArrayDeque<PlcSplitter> splitters = new ArrayDeque<PlcSplitter>();
	protected boolean hasNext;
	
		
	public PlcGenericDeterminizer(PlcHardware plc, Vector<PlcVariable> inputs) {
		super(plc);
		
		for(PlcVariable input : inputs) {
			splitters.add(new PlcSplitterSingle(input, new RefineReason.InputWithoutAbstraction(input)));
		}
		
		// Makes the first prepareNextInternal call only prepare each splitter's first value,
		// without advancing any.
		reset = true;
	}
	
	@Override
	public void addSplitter(PlcSplitter splitter) {
		splitters.addLast(splitter);
	}

	@Override
	public void reset() {
		for(PlcSplitter splitter : splitters) {
			splitter.reset();
		}
		reset = true;
		hasNext = true;
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}
	
	private boolean reset;
	
	@Override
	protected void prepareNextInternal() {
		
		if(reset) {
			reset = false;
			
			for(PlcSplitter splitter : splitters) {
				splitter.prepareNext();
			}
		} else {
			
			// phase1 stays true until one splitter with values left has advanced; exhausted
			// splitters before it restart from their first value.
			boolean phase1 = true;
			for(PlcSplitter splitter : splitters) {
				
				if(phase1) {
					if(splitter.hasNext()) {
						phase1 = false;
					} else {
						splitter.reset();
					}
					
					// prepare for reading
					splitter.prepareNext();
				} else {
					// Splitters after the advanced one keep their current value and only apply it
					// again.
					splitter.set();
				}
			}
			if(phase1) {
				throw new SimulatorError("Internal Error: Splitter was called to often!");
			}
		}
		

		// Example: splitters A and B with two values each give A0B0, A1B0, A0B1, A1B1, then
		// hasNext is false.
		hasNext = false;
		for(PlcSplitter splitter : splitters) {
			if(splitter.hasNext()) {
				hasNext = true;
				break;
			}
		}
	}
	
	@Override
	public void resetInputs() {
		
	}

	@Override
	public String toString() {
		String result = "";
		
		for(PlcSplitter splitter : splitters) {
			result += splitter + "\n";
		}
		
		return result;
	}

	@Override
	protected ArrayDeque<PlcSplitter> getSplitters() {
		return splitters;
	}

}
