/*
 * Walks every edge of the analysed graph after the abstract-domain fixpoint and handles
 * assignments to plain non-pointer variables. For each one, it widens the state stored at the
 * edge's source vertex with what the variable's reaching definitions say about it.
 * getLastAtVertices and getReturnTarget turn reaching-definition results into candidate defining
 * edges. getVariableInformation and getReturnVariableInformation turn each candidate into a state
 * restricted to that one variable, and that state is unified into the vertex's state. States in
 * the data map are changed in place. A state without the reachability variable counts as
 * unreachable and contributes nothing.
 */
package arcade.staticanalyzer.plc.abstractDomain;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.Instruction;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.RdaLatticeElement;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.PlcProgramWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PlcAbstractDomainAnalysisPostProcessing extends Analysis implements PlcIRInstructionVisitor {

	/**
	 * Vertex states from the fixpoint; the Assign visitor unifies extra information into these
	 * objects directly.
	 */
	private final Map<SAVertex, AbstractionState> data;
	private SAVertex currentVertex;
	private final SAVertex mainEntry;
	private final SAVertex mainExit;
	/**
	 * Its presence in a state marks that vertex as reachable; several checks below skip states
	 * lacking it.
	 */
	protected final PlcVariable reachabilityVar;
	
	public PlcAbstractDomainAnalysisPostProcessing(PlcStaticAnalyzedProgram program, Map<SAVertex, AbstractionState> postProcessingInputData) {
		super(program);
		
		this.data = postProcessingInputData;
		this.mainEntry = program.getGraph().getMain().getEntry();
		this.mainExit = program.getGraph().getMain().getExit();
		PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
		this.reachabilityVar = ppw.getReachablityVar();
	}
	
	/**
	 * Pairs a defining edge with an optional return variable; isReturn is true exactly when that
	 * variable was supplied.
	 */
	private class SourceInformation {
		private SAEdge sourceEdge;
		private PlcVariable var = null;
		
		public SourceInformation(SAEdge e) {
			this.sourceEdge = e;
		}
		
		public SourceInformation(SAEdge e, PlcVariable var) {
			this.sourceEdge = e;
			this.var = var;
		}
		
		public boolean isReturn() {
			if(var != null) 
				return true;
			return false;
		}
		
		public SAEdge getEdge() {
			return sourceEdge;
		}
		
		public PlcVariable getReturnVariable() {
			assert var != null : "Check with isCall whether the paramIndex is actually needed or not.";
			return var;
		}
		
		public String toString() {
			return var + "-" + sourceEdge;
		}
	}
	
	@Override
	protected String getName() {
		return "";
	}

	@Override
	protected void perform() {
		for(SAVertex v : this.program.getGraph().getVertices()) {
			if(v.getId() == 3) System.out.println();
			
			for(SAEdge e : v.getOutgoingEdges()) {
				// Set before dispatch so the Assign visitor knows whose state to extend.
				this.currentVertex = v;
				
				if(!e.hasInstruction()) continue;
				PlcIRInstruction i = e.getInstruction();
				i.accept(this);
			}
		}
	}
	

	@Override
	public void visit(PlcIRInstruction.Assign instr) {
		// if we use as instr as LHS a reference than we don't want to perform the following action
		// since we do not know atm which variable is really meant, but if the reference is on the RHS
		// it does not matter since the reference will be resolved with the current data correctly
		PlcOperand.LValue lhs = instr.getLhs();
		// A Reference target is not resolved here, so such assignments are left alone.
		if(lhs instanceof PlcOperand.Reference) return;

		PlcOperand.VarRef lhsRef = (PlcOperand.VarRef) lhs;
		
		// at this vertex the variable is changed
		AbstractionState state = this.data.get(this.currentVertex);
		
		if (lhsRef.getVar().getElementaryType() == PlcElementaryType.POINTER) {
			return;
		}

		// Unreachable vertices are not extended.
		if(!state.getVariables().contains(this.reachabilityVar)) return;
		
		// If the state already tracks the variable, nothing is added.
		if(state.containsVariable(lhsRef.getVar())) return;
		
		Set<SourceInformation> targetSourceInformations = getLastAtVertices(currentVertex, lhsRef.getVar());
		
		for(SourceInformation si : targetSourceInformations) {
			AbstractionState retState = getVariableInformation(si, lhsRef.getVar());
			if(retState == null) continue;
			// Joins the one-variable states of all reaching definitions into the vertex state.
			state.unifyWithSelf(retState);
		}
	}

	@Override
	public void visit(PlcIRInstruction.Assume instr) {	}

	@Override
	public void visit(PlcIRInstruction.AssignTop instr) { }
	@Override
	public void visit(PlcIRInstruction.Alias instr) { }
	@Override
	public void visit(PlcIRInstruction.ArrayIndex instr) { }
	@Override
	public void visit(PlcIRInstruction.Member instr) {}
	@Override
	public void visit(PlcIRInstruction.Jump instr) {}
	@Override
	public void visit(PlcIRInstruction.Return instr) {	}
	@Override
	public void visit(PlcIRInstruction.Call instr) {	}
	@Override
	public void visit(PlcIRInstruction.CallIndirect instr) {	}
	@Override
	public void visit(PlcIRInstruction.CallSummary instr) {}
	@Override
	public void visit(PlcIRInstruction.BranchUnless instr) {}
	@Override
	public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr) {}
	@Override
	public void visit(PlcIRInstruction.TransferFunction transferFunction) {}
	
	private AbstractionState getVariableInformation(SourceInformation si, PlcVariable var) {
		if(si.isReturn()) {
			return getReturnVariableInformation(si,var);
		} 
		
		// The edge from main's exit back to main's entry starts a new cycle. An input or in/out
		// variable is eliminated there, and another abstract-value variable is assigned its own
		// r-value.
		if(si.getEdge().getSource() == mainExit && si.getEdge().getTarget() == mainEntry) {
			AbstractionState newState = data.get(si.getEdge().getTarget()).createEmptyState();
			if(!(var instanceof PlcVariable.AbstractValueVariable)) {
				// Only AbstractValueVariable instances get a constraint; any other variable yields
				// an empty state.
				return newState;
			}
			if (var.getStorageType() == StorageClass.INPUT ||var.getStorageType() == StorageClass.INOUT) {
				newState.eliminate(var);
				return newState;
			}
			PlcVariable.AbstractValueVariable avv= (PlcVariable.AbstractValueVariable)var;
			newState.assignSelf(var, avv.makeRValue());
			return newState;
		}
		
		
		// Works on a copy built by unifying into an empty state, so the stored target state is not
		// changed by the removals below.
		AbstractionState successorState = data.get(si.getEdge().getTarget()).createEmptyState();
		successorState.unifyWithSelf(data.get(si.getEdge().getTarget()));
		// When the target state already knows the variable at a reachable point, that knowledge is
		// used as is, with every other variable removed.
		if(successorState.containsVariable(var) && successorState.containsVariable(this.reachabilityVar)) {
			Set<PlcVariable> variables = successorState.getVariables();
			for(PlcVariable v : variables) {
				if(v == var) continue;
				successorState.remove(v);
			}
			return successorState;
		}
		
		PlcIRInstruction uncastedInstruction = si.getEdge().getInstruction();
		AbstractionState vertexState = this.data.get(si.getEdge().getSource());
		
		// A definition whose source is unreachable contributes nothing, and the caller skips the
		// null.
		if(!vertexState.containsVariable(this.reachabilityVar)) return null;

		// Only Assign edges are re-evaluated here; AssignTop and TransferFunction definitions fall
		// through to null.
		if(uncastedInstruction instanceof PlcIRInstruction.Assign) {
			PlcIRInstruction.Assign assignInstruction = (PlcIRInstruction.Assign) uncastedInstruction;
						
			AbstractionState returnState;
			if(assignInstruction.getLhs() instanceof PlcOperand.VarRef) {
				PlcOperand.VarRef varRef = (PlcOperand.VarRef) assignInstruction.getLhs();
				returnState = vertexState.assign(varRef.getVar(), assignInstruction.getRhs());			
			} else if(assignInstruction.getLhs() instanceof PlcOperand.Reference) {
				PlcOperand.Reference ref = (PlcOperand.Reference) assignInstruction.getLhs();
				
				PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
				Set<PlcVariable> targets = ppw.getReferences(ref.getRef());
				assert(targets.contains(var));
				// The write through a reference is applied to the queried variable, which the
				// assertion expects to be one of the reference's targets.
				returnState = vertexState.assign(var, assignInstruction.getRhs());
			}
			else {
				throw new ShouldNotBeReachableError("An Assign either needs to have a VarRef or a Reference as LHS.");
			}
			
			// Projects the resulting state onto the queried variable alone.
			Set<PlcVariable> vars = returnState.getVariables();
			vars.remove(var);
			for(PlcVariable toRemove : vars) { returnState.remove(toRemove); }
			return returnState;
		}
		return null;
	} 
	
	private AbstractionState getReturnVariableInformation(SourceInformation si, PlcVariable var) {
		AbstractionState vertexState = this.data.get(si.getEdge().getTarget());
		if(!vertexState.containsVariable(this.reachabilityVar)) return null;
		
		// Models the value flowing back from the callee as an assignment from its return variable,
		// evaluated in the target edge's state.
		AbstractionState returnState = vertexState.assign(var, new PlcOperand.VarRef(si.getReturnVariable()));
		Set<PlcVariable> vars = returnState.getVariables();
		vars.remove(var);
		for(PlcVariable toRemove : vars) { returnState.remove(toRemove); }
		return returnState;
	}
	
	private Set<SourceInformation> getLastAtVertices(SAVertex v, PlcVariable var) {
		Set<SourceInformation> returnSet = new HashSet<>(); 
		RdaLatticeElement rdaElementForV = this.program.vertexResult.getRdaResult(v);

		// Reaching-definition entries are edge ids, looked up again through the graph.
		List<Integer> possibleLastWrites = rdaElementForV.getDefinitions(var.getAddress());
		for(int targetAddress : possibleLastWrites) {
			SAEdge possibleTarget = this.program.getGraph().getEdgeById(targetAddress);
			
			// A definition on the call-to-return edge stands for a write made inside the callee,
			// so it is traced through the call instead.
			if(possibleTarget.getTarget().getType() == SAVertex.VERTEX_TYPE.RETURN && possibleTarget.getSource().isCall()) {
				returnSet.addAll(getReturnTarget(possibleTarget, var));
				continue;
			}
			
			if(possibleTarget.getTarget() == this.mainEntry && possibleTarget.getSource() == this.program.getGraph().getMain().getExit()) {
				returnSet.add(new SourceInformation(possibleTarget));
				continue;
			}
			
			// Edges without an instruction define nothing useful here.
			if(!possibleTarget.hasInstruction()) continue;
			
			Instruction instruction = possibleTarget.getInstruction();
			if((instruction instanceof PlcIRInstruction.Assign) || (instruction instanceof PlcIRInstruction.AssignTop) || (instruction instanceof PlcIRInstruction.TransferFunction)) {
				returnSet.add(new SourceInformation(possibleTarget));
			}
		}
		
		return returnSet;
	}
	
	private Set<SourceInformation> getReturnTarget(SAEdge callToReturn, PlcVariable var) {
		Set<SourceInformation> returnSet = new HashSet<>();
		
		// The call vertex has the call-to-return edge and one other outgoing edge; that other edge
		// carries the call instruction.
		SAEdge callEdge = callToReturn.getSource().getOutgoingEdges().stream().filter(e -> e != callToReturn ).findAny().get();
		if(!callEdge.hasInstruction() || !callEdge.getSource().isCall()) {
			System.err.println("Call " + callEdge + " is not a call. Something went wrong.");
			return returnSet;
		}
		
		PlcIRInstruction plcInstruction = callEdge.getInstruction();
		PlcVariable targetVar = null;
		Vector<PlcOperand> parameters = null;

		if(plcInstruction instanceof PlcIRInstruction.Call) {
			// Uses the first edge entering the callee's exit vertex, the one before its
			// exit-to-return edge. targetVar is still null here, so isReturn reports false and the
			// edge is handled as an ordinary definition.
			returnSet.add(new SourceInformation(
					callEdge.getExitToReturnEdgeForCall().getSource().getIncomingEdges().iterator().next(), 
					targetVar));
			return returnSet;
		}
		
		else if(plcInstruction instanceof PlcIRInstruction.CallIndirect) {
			PlcIRInstruction.CallIndirect plcCall = (PlcIRInstruction.CallIndirect) plcInstruction;
			
			parameters = plcCall.getParams();
			if (parameters == null) {
				System.err.println("Call " + callEdge + " has no paremeters. Something went wrong.");
				return returnSet;
			}
			// Indirect calls yield no sources, whether or not parameters are present.
			return returnSet;
		}
		else {
			System.err.println("Call " + callEdge + " is not a call. Something went wrong.");
			return returnSet;
		}
	}
}
