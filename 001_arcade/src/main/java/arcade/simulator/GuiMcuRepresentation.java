/*
 * Holds one simulated state for display: the program counter, the state type, the instruction name
 * with optional flags, and named arrays of memory representations. All of these are fixed at
 * construction. The variable-set list starts empty and is handed out directly, so callers add to
 * it through getVariablesSets.
 */
package arcade.simulator;

import arcade.simulator.variables.VariablesSet;
import arcade.util.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GuiMcuRepresentation extends AbstractModelObject
{
	private final String																					instructionName;
	private final List<VariablesSet>															variablesSets;
	private final int																							pc;
	private final StateType																				type;
	private final String																					flags;
	private final Map<String, MemoryRepresentation[]>							memoryRepresentations;
	public enum StateType
	{
		Normal,
		ProcedureCall,
		InterruptCall
	}

	public GuiMcuRepresentation(final int pc, final StateType type, final String instructionName, final Map<String, MemoryRepresentation[]> memoryRepresentations, final String flags)
	{
		this.pc = pc;
		variablesSets = new ArrayList<>();
		this.type = type;
		this.instructionName = instructionName;
		this.memoryRepresentations = memoryRepresentations;
		this.flags = flags;
	}

	public List<VariablesSet> getVariablesSets()
	{
		return variablesSets;
	}

	public String getCVariablesAsString()
	{
		String result = "";

		// TODO: What, if no C Variables are specified???
		if (result.equals(""))
		{
			result = "No Global C variables found\n";
		}
		return result;
	}

	public String getLocalVariablesAsString()
	{
		String result = "";

		// TODO: print out local Variables
		return result;
	}

	/**
	 * An empty flags string yields the bare name; otherwise the flags are appended, so "ADD" with
	 * flags "Z" gives "ADD Flags: Z". Flags must not be null, because equals is called on it.
	 */
	public String getInstructionName()
	{
		if (flags.equals(""))
		{
			return instructionName;
		}
		else
		{
			return instructionName + " Flags: " + flags;
		}
	}

	/**
	 * Returns the same map that was passed to the constructor, so changes made through it affect
	 * this object.
	 */
	public final Map<String, MemoryRepresentation[]> getMemoryRepresentations()
	{
		return memoryRepresentations;
	}

	public int getPc()
	{
		return pc;
	}

	public StateType getType()
	{
		return type;
	}

}
