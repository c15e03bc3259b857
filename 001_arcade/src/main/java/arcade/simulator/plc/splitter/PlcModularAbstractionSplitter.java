package arcade.simulator.plc.splitter;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.Vector;

/**
 * Produces a single successor: every input is set to top, then the modular abstraction variables
 * are restored.
 */
public class PlcModularAbstractionSplitter extends PlcSplitterTop {

	Vector<PlcIRInstruction.CallSummary> callSummarys = null;
	
	/**
	 * Constructs a splitter that sets top values and the modular abstraction variables and does not split
	 */
	public PlcModularAbstractionSplitter(AbstractValue domain, Vector<PlcVariable> inputs, Vector<PlcIRInstruction.CallSummary> callSummarys) {
		super(domain, inputs);
		this.callSummarys = callSummarys;
	}
	
	@Override
	public void set() {
		// Top is assigned first, so any restored modular abstraction variable keeps its range
		// information rather than top.
		super.set();
		
		// restore the modular abstraction variables from their range information
		for (PlcIRInstruction.CallSummary callSummary : callSummarys){
			callSummary.getModularAbstractionVariable().restore(callSummary.getRangeInformation(),0);
		}
	}

	@Override
	public String successorsToString() {
		return "modularAbstractionSplitter";
	}

}
