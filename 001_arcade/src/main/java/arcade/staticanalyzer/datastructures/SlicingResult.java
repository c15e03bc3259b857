/*
 * Holds slicing output: a map from instructions to their replacements and a set of vertices marked
 * sliceable. Both start empty, and the setters store the caller's collections by reference rather
 * than copying them.
 */
package arcade.staticanalyzer.datastructures;

import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores the result of slicing: instruction replacements and sliceable vertices
 */
public class SlicingResult {

	private Map<PlcIRInstruction, PlcIRInstruction> instructionReplacementMap;
	private Set<SAVertex> sliceableVertices;

	public SlicingResult() {
		this.instructionReplacementMap = new HashMap<PlcIRInstruction, PlcIRInstruction>();
		this.sliceableVertices = new HashSet<SAVertex>();
	}

	public void setInstructionReplacementMap(Map<PlcIRInstruction, PlcIRInstruction> instructionReplacementMap) {
		this.instructionReplacementMap = instructionReplacementMap;
	}

	public Map<PlcIRInstruction, PlcIRInstruction> getInstructionReplacementMap() {
		return this.instructionReplacementMap;
	}

	public void setSliceableVertices(Set<SAVertex> sliceableVertices) {
		this.sliceableVertices = sliceableVertices;
	}

	public Set<SAVertex> getSliceableVertices() {
		return this.sliceableVertices;
	}

	public boolean isSliceableVertex(SAVertex vertex) {
		return this.sliceableVertices.contains(vertex);
	}

	/**
	 * Falls back to the instruction itself when it has no mapping, so an unmapped instruction X
	 * returns X.
	 */
	public PlcIRInstruction getInstructionReplacement(PlcIRInstruction instruction) {
		if (!this.instructionReplacementMap.containsKey(instruction)) {
			return instruction;
		}
		return this.instructionReplacementMap.get(instruction);
	}
}
