/*
 * One edit aligning an original trace with a neighbour's: its label, the state in the original
 * trace it applies to, and an optional neighbour instruction.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions;

import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.statespace.elements.IntermediateState;

import java.util.Optional;

public class TraceEditOperation {

	public enum Label
	{ 
		ADD, 
		REMOVE,
		REPLACE
	}
	
	Label label;
	
	IntermediateState target;
	
	Optional<PlcIRInstruction> ins;
	
	public TraceEditOperation(Label label, IntermediateState target, PlcIRInstruction instr)
	{
		this.label = label;
		this.target = target;
		this.ins = Optional.ofNullable(instr);
	}

	public Label getLabel() {
		return label;
	}

	public IntermediateState getTarget() {
		return target;
	}

	public boolean hasInstruction() {
		return ins.isPresent();
	}
	
	/**
	 * Throws NoSuchElementException when no instruction was given, as for REMOVE edits.
	 */
	public PlcIRInstruction getInstruction()
	{
		return ins.get();
	}
	
}
