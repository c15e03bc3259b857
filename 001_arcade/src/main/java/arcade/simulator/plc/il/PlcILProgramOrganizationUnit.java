/*
 * Holds the parsed lines of one IL program unit, with a map from labels to instruction offsets.
 * Each FunctionBlockIL built from the unit, by createInstance or checkSyntax, turns these lines
 * into instructions, runs the jump and type safety checks, and converts the result to IR. Lines
 * must therefore be added before any instance is built.
 */
package arcade.simulator.plc.il;

import arcade.errors.SimulatorError;
import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.generic.PlcGenericHardware;

import java.util.HashMap;
import java.util.Vector;

public class PlcILProgramOrganizationUnit extends ProgramOrganizationUnit {

	/**
	 * If two lines share a label, the later offset replaces the earlier one.
	 */
	private HashMap<String, Integer> labelMap = new HashMap<>();
	private Vector<PlcILInstructiondetails> programLine = new Vector<>();
	
	public PlcILProgramOrganizationUnit(PlcProgram program, ProgramOrganizationUnit.Type pouType, String name, PlcSourcePosition position) {
		super(program, name, pouType, position);
	}

	/**
	 * Wraps the checked PlcFileException in an unchecked SimulatorError.
	 */
	@Override
	public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
		try {
			return new FunctionBlockIL(hardware, this, instanceName, pos);
		} catch (PlcFileException e) {
			throw new SimulatorError(e.getMessage());
		}
	}
	
	/**
	 * Lines with an empty label are stored but not entered in labelMap.
	 */
	public void addProgramLine(PlcILInstructiondetails details) {
		programLine.add(details);
		
		if (!details.getLabel().equals("")) {
			labelMap.put(details.getLabel(), details.getInstructionOffset());
		}
	}
	
	/**
	 * Returns -1 for a label that was never added.
	 */
	public int getLabelOffest(String label) {
		Integer offset = labelMap.get(label);
		
		if (offset == null) {
			return -1;
		}
		
		return offset;
	}
	
	/**
	 * Returns the live vector, so any change to it alters later instances.
	 */
	public Vector<PlcILInstructiondetails> getProgramLines() {
		return programLine;
	}
	
	/**
	 * Builds a throwaway instance and discards it. Errors show up as the PlcFileException or
	 * AssertionError thrown by the constructor.
	 */
	public void checkSyntax(PlcGenericHardware hardware) throws PlcFileException {		
		new FunctionBlockIL(hardware, this, "test", PlcSourcePosition.internalSourcePosition);
	}
		
	public static class FunctionBlockIL extends PlcVariable.GenericIRFunctionBlock {
		/**
		 * Jump safety is checked before type safety, and both must pass before IR conversion runs.
		 */
		public FunctionBlockIL(PlcGenericHardware hardware, PlcILProgramOrganizationUnit type, String name, PlcSourcePosition position) throws PlcFileException {
			super(hardware, type, name, position);
			
			
			Vector<PlcILInstructiondetails> instructionDetails = type.getProgramLines();
			PlcILInstruction[] programLine = new PlcILInstruction[instructionDetails.size()];
						
			int line = 0;
			
			for (PlcILInstructiondetails details : instructionDetails) {
				programLine[line] = details.createInstruction(hardware.getProgram(), 
															  this);
				line++;
			}
						
			final PlcILPropertyChecker checker = new PlcILPropertyChecker(programLine);
			
			if (!checker.isJumpSafe()) {
				String instructionsToCheck = "";
						
				for (int target : checker.getUnsafeJumpTargets()) {
					instructionsToCheck += programLine[target]  + ", ";
				}
				
				throw new AssertionError("Program is not jump safe. There is some jump which is not followed by a Load-type instruction. "
								       + "Please check the jumps to the following locations: " + instructionsToCheck);
			}
			
			if (!checker.isTypeSafe()) {
				
				throw new AssertionError("Program is not type safe. There is some instruction with incompatible accumulator. "
								       + "Please check the instruction " + checker.getUnsafeTypeInstruction() + " "
					                   + "at address " + checker.getUnsafeTypeAddress());
			}
			
			// The converter's fb field must be set before convert() is called.
			final ILtoIRConverter converter = new ILtoIRConverter(programLine);
			converter.fb = this;
			instructions = converter.convert();
			// Records the end of this block's IR: entryOffset plus the number of converted
			// instructions.
			hardware.setLastInstructionOffset(entryOffset + instructions.size());
			
			// Temporaries created during conversion become part of this instance.
			for (PlcVariable v : converter.getNewTemporaryVariables()) {
				internalTemporaries.add(v);
			}
		}
		
		public int getLabelOffest(String label) {
			return ((PlcILProgramOrganizationUnit)this.getType()).getLabelOffest(label);
		}
		
		@Override
		public String returnValueAsString() {
			return "";
		}
	}	
}
