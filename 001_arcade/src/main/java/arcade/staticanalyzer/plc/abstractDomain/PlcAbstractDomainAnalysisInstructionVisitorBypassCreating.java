/*
 * Keeps function entry states in step with what reaches each return, and reopens the entry when
 * that state grows. On each Return instruction the visitor takes the current state and drops every
 * variable not live at the function's entry. It joins the result with the state stored for that
 * entry. If the join holds anything the entry did not already have, it stores the join in the
 * shared map and queues the entry's outgoing edges again. The map and worklist belong to the
 * caller, so these updates feed straight back into its fixpoint loop.
 */
package arcade.staticanalyzer.plc.abstractDomain;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.datastructures.LvaLatticeElementSymbolic;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.Collections;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Vector;

public class PlcAbstractDomainAnalysisInstructionVisitorBypassCreating extends PlcAbstractDomainAnalysisInstructionVisitor {

	/**
	 * Per-vertex states owned by the caller; entries replaced here are seen by the caller's
	 * iteration.
	 */
	protected Map<SAVertex, AbstractionState> currentData;
	/**
	 * Caller's worklist of edges to re-evaluate; edges are appended here when a function entry
	 * state grows.
	 */
	private PriorityQueue<SAEdge> worklist;
	
	public PlcAbstractDomainAnalysisInstructionVisitorBypassCreating(PlcStaticAnalyzedProgram program,
																	PlcVariable[] addressToVariableMap,
																	Map<SAVertex, Set<SAEdge>> returnInstructionToActivatedReturnEdge,
																	CopyValues copyValues,
																	Map<SAVertex, AbstractionState> currentData,
																	PriorityQueue<SAEdge> worklist) {
		super(program, addressToVariableMap, returnInstructionToActivatedReturnEdge, copyValues);
		this.currentData = currentData;
		this.worklist = worklist;
	}
	
	@Override
	public void visit(PlcIRInstruction.Return instr) {
		// Runs before the inherited return handling, so it reads currentProperty as it stands on
		// the return edge.
		createBypassIfNecessary();
		super.visit(instr);		
	}
	
	private void createBypassIfNecessary() {
		SAVertex functinBlockEntry = currentEdge.getSource().getFunction().getEntry();
		// Main's entry has no caller to bypass to, so returns inside main leave it untouched.
		if(functinBlockEntry == program.getGraph().getMain().getEntry()) return;
		
		AbstractionState entryResult = this.currentData.get(functinBlockEntry);
		
		AbstractionState temporaryResult = new PlcAbstractDomainResultAbstractionState(currentProperty);
		
		LvaLatticeElementSymbolic lvaResult = program.vertexResult.getLvaResult(functinBlockEntry);
		Vector<Integer> lva = new Vector<Integer>();
		lva.addAll(lvaResult.getRegisters());
		// The gap loop below needs the live registers in ascending order.
		Collections.sort(lva);
		
		// drop the variables whose addresses lie in the gaps before each live register at the entry
		// and above the last one
		for(int i = 0; i<= lva.size(); i++) {
			// With live registers {2, 5}, j covers 0–1, then 3–4, and then every address above the
			// last live register.
			for(int j = (i == 0) ? 0 : lva.get(i-1)+1; j < ((i == lva.size()) ? addressToVariableMap.length : lva.get(i)); j++) {
				// Only variables the current state actually tracks are removed from the copy.
				if(currentProperty.containsVariable(addressToVariableMap[j]))
					(temporaryResult).remove(addressToVariableMap[j]);
			}
		}
				
		(temporaryResult).unifyWithSelf(entryResult);
		
		// A change is recorded only when the joined state adds something, which keeps the fixpoint
		// from re-queuing forever; the contains check keeps each edge at most once in the queue.
		if(!temporaryResult.isSubset(entryResult)) {
			currentData.put(functinBlockEntry, temporaryResult);
			for(SAEdge toAdd : functinBlockEntry.getOutgoingEdges())
				if(!worklist.contains(toAdd))
					worklist.add(toAdd);
		}
	}
	
}
