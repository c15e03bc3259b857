/*
 * Applies the effect of one control-flow edge to an abstract state, as the transfer step of the
 * abstract-domain analysis. dispatch stores the edge and the state in fields. If the edge carries
 * a PLC IR instruction, that instruction calls back the matching visit method; an instruction-less
 * edge from a call vertex to a return vertex is handled by dispatch itself. Visit methods either
 * act on the state through its methods or replace the currentProperty reference, so callers must
 * use the state dispatch returns. Calls register the callee's exit-to-return edge in a map shared
 * with the constructing code, and the CopyValues callback hands the call-site state to callee exit
 * vertices.
 */
package arcade.staticanalyzer.plc.abstractDomain;

import arcade.errors.NotImplementedError;
import arcade.exceptions.StaticAnalyzerException;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Reference;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.StructuredVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.Call;
import arcade.simulator.plc.st.PlcIRInstruction.CallIndirect;
import arcade.simulator.plc.st.PlcIRInstruction.TransferFunction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAEdge.BranchInstructionWrapper;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.graph.SAVertex.VERTEX_TYPE;
import arcade.staticanalyzer.plc.PlcProgramWrapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PlcAbstractDomainAnalysisInstructionVisitor implements PlcIRInstructionVisitor
{
	
	protected final PlcStaticAnalyzedProgram program;

	/**
	 * State being transformed for the edge in currentEdge; every dispatch call resets both fields.
	 */
	protected AbstractionState currentProperty;
	protected SAEdge currentEdge;
	protected final PlcVariable[] addressToVariableMap;
	/**
	 * Maps a callee's exit vertex to the exit-to-return edges of the call sites seen so far;
	 * activateReturnEdge fills it, and it is shared with the code that passed it in.
	 */
	protected final Map<SAVertex, Set<SAEdge>> returnInstructionToActivatedReturnEdge;
	/**
	 * Callback used on call-to-return edges to pass the call-site state to callee exit vertices.
	 */
	protected final CopyValues copyValues;

	public PlcAbstractDomainAnalysisInstructionVisitor(PlcStaticAnalyzedProgram program,
			PlcVariable[] addressToVariableMap, Map<SAVertex, Set<SAEdge>> returnInstructionToActivatedReturnEdge,
			CopyValues copyValues)
	{
		this.program = program;
		this.addressToVariableMap = addressToVariableMap;
		this.returnInstructionToActivatedReturnEdge = returnInstructionToActivatedReturnEdge;
		this.copyValues = copyValues;
	}

	public AbstractionState dispatch(SAEdge currentEdge, AbstractionState currentProperty)
	{
		this.currentEdge = currentEdge;
		this.currentProperty = currentProperty;
		// big if block keeping 2 paths
		// 1) the edge has a PLC IR instruction and we visit according to the type of instruction
		// 2) the edge leads from a call node to its return node; output parameters are invalidated and
		//    the values are passed on to the exit nodes of the called functions
		if (currentEdge.hasInstruction())
		{
			PlcIRInstruction instr = currentEdge.getInstruction();
			// The instruction calls back the visit overload for its own type.
			instr.accept(this);
		} else if (currentEdge.getTarget().getType() == VERTEX_TYPE.RETURN &&
				   currentEdge.getSource().isCall()) {
			Set<StructuredVariable> t = new HashSet<StructuredVariable>();
			List<PlcOperand> param = null;
			Set<SAEdge> exitToReturnEdges = new HashSet<SAEdge>();
			boolean isTonTof = false;
			// Scans the call vertex's outgoing edges that carry instructions, which are the call
			// edges, to collect callee blocks, actual parameters and the matching exit-to-return
			// edges.
			for (SAEdge e : currentEdge.getSource().getOutgoingEdges())
			{
				if(!e.hasInstruction())
					continue;
				// A call edge that stays inside the caller's function sets isTonTof; such calls
				// get only the output invalidation below and no copy to exit vertices.
				if (e.getSource().getFunction() == e.getTarget().getFunction())
				{
					isTonTof = true;
				}
				
				exitToReturnEdges.add(e.getExitToReturnEdgeForCall());

				t.add(e.getTarget().getFunction().getFb());
				if (e.getInstruction() instanceof PlcIRInstruction.Call)
				{
					PlcIRInstruction.Call callInstr = (PlcIRInstruction.Call) e.getInstruction();
					// A direct call on a PlcVariable.TONTOF returns the state untouched, without
					// even invalidating its outputs.
					if (callInstr.getCallee().getVar() instanceof PlcVariable.TONTOF)
						return currentProperty;
					// Parameters of a direct call take priority; those of an indirect call are
					// used only if none have been found yet.
					param = callInstr.getParams();
				} else if (e.getInstruction() instanceof PlcIRInstruction.CallIndirect) {
					if(param == null)
						param = ((PlcIRInstruction.CallIndirect) e.getInstruction()).getParams();
				}
			}
			// Output and inout actuals are removed from the state, because the call may have
			// written them.
			genericCallToReturnEdgeVisit(t, param);
			if (isTonTof)
				return currentProperty;
			
			// copy values from CALL node to exit node of the called function
			for(SAEdge exitToEdge : exitToReturnEdges)
			{
				// The source of each exit-to-return edge is handed the state after output
				// invalidation.
				copyValues.copyValuesForTo(exitToEdge.getSource(),currentProperty);
			}
		}
		return this.currentProperty;
	}

	@Override
	public void visit(PlcIRInstruction.Assign instr)
	{
		PlcOperand expression = instr.getRhs();
		// A right side of type VOID or STRING, or a STRING target, leaves the state unchanged.
		if (expression.getElementaryType() == PlcElementaryType.VOID || expression.getElementaryType() == PlcElementaryType.STRING || instr.getLhs().getType().getElementaryType() == PlcElementaryType.STRING)
		{
			// not supported
		} else {
			// An UNKNOWN right side is processed only when its underlying elementary type is
			// resolved.
			if (expression.getElementaryType() == PlcElementaryType.UNKNOWN)
			{
				PlcUnknownType unknownType = (PlcUnknownType) expression.getType();
				if (unknownType.getUnderlyingElementaryType() == PlcElementaryType.UNKNOWN)
					return;
			}
			if (instr.getLhs().getElementaryType() == PlcElementaryType.VOID)
			{
				System.out.println("should not happen: assign to void: "+instr+"   right side is "+expression.getElementaryType());
				return;
			}

			PlcOperand.VarRef lhs = null;

			boolean hasMultipleTargets = false;
			// If a reference has exactly one possible target and needs no weak update, the
			// assignment goes to that target alone. Otherwise hasMultipleTargets causes every
			// possible target to be unified with the right side. Example: a reference that may
			// point to a or b makes both a and b unify with the expression, and an empty target
			// set changes nothing.
			if (instr.getLhs().isReference())
			{
				PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
				PlcOperand.Reference lhsRef = (PlcOperand.Reference) instr.getLhs();
				Set<PlcVariable> potentialTargets = ppw.getReferences(lhsRef.getRef());
				if (potentialTargets.size() == 1 && !ppw.needsWeakUpdate(lhsRef.getRef()))
				{
					lhs = new PlcOperand.VarRef(potentialTargets.iterator().next());
				} else {
					hasMultipleTargets = true;
				}
			} else {
				lhs = (PlcOperand.VarRef) instr.getLhs();
			}

			if (hasMultipleTargets)
			{
				PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
				PlcOperand.Reference lhsRef = (PlcOperand.Reference) instr.getLhs();
				Set<PlcVariable> potentialTargets = ppw.getReferences(lhsRef.getRef());
				for (PlcVariable v : potentialTargets)
				{
					currentProperty.unifyAssignSelf(v, expression);
				}
			} else {
				if (lhs.getVar().getElementaryType() == PlcElementaryType.POINTER)
				{
					// TODO: implement
				} else {
					currentProperty.assignSelf(lhs.getVar(), instr.getRhs());
				}
			}
		}
	}

	@Override
	public void visit(PlcIRInstruction.Assume instr)
	{
		// Intersects the state with the assumed condition.
		currentProperty.intersectWithSelf(instr.getExpression());
	}

	@Override
	public void visit(PlcIRInstruction.Alias instr)
	{
		// NOOP !
	}

	@Override
	public void visit(PlcIRInstruction.ArrayIndex instr)
	{
		// NOOP !
	}

	@Override
	public void visit(PlcIRInstruction.Member instr)
	{
		// NOOP !
	}

	@Override
	public void visit(PlcIRInstruction.Jump instr)
	{
		// NOOP !
	}

	@Override
	public void visit(PlcIRInstruction.Return instr)
	{
		// A return in main ends the program and leaves the state as it is.
		SAFunctionSubgraph f = currentEdge.getSource().getFunction();
		if (f == program.getGraph().getMain()) // MAIN function program return
			return;
		
		PlcVariable.StructuredVariable fb = currentEdge.getSource().getFunction().getFb(); // callee of return instruction
		AbstractionState tempResult;
		// collect all incoming edges of entry node
		Collection<SAEdge> possibleCallEdges = currentEdge.getSource().getFunction().getEntry().getIncomingEdges();

		// Starts from an empty state and unions in one setReturnValues result for each call edge
		// into this function's entry, built from that call's actual parameters. Edges without an
		// instruction, or from the same function, are skipped. Example: a block called from two
		// places yields the union of the two per-caller results.
		tempResult = currentProperty.createEmptyState();
		for (SAEdge e : possibleCallEdges)
		{
			Vector<PlcOperand> params = null;
			if (!e.hasInstruction())
				continue;
			if (e.getSource().getFunction() == currentEdge.getSource().getFunction())
				continue;
			PlcIRInstruction uncastedInstruction = e.getInstruction();
			if (uncastedInstruction instanceof PlcIRInstruction.Call) // direct call
			{
				Call call = (PlcIRInstruction.Call) uncastedInstruction;
				params = call.getParams();
			} else if (uncastedInstruction instanceof PlcIRInstruction.CallIndirect) { // indirect function pointer call
				CallIndirect call = (PlcIRInstruction.CallIndirect) uncastedInstruction;
				params = call.getParams();
			}
			tempResult.unifyWithSelf(this.currentProperty.setReturnValues(fb, params));
		}
		// Globals come from the state before the return rather than from the per-caller merges,
		// and the merged state then replaces currentProperty.
		tempResult.copyGlobalsFrom(this.currentProperty);
		this.currentProperty = tempResult;
	}

	@Override
	public void visit(PlcIRInstruction.Call instr)
	{
		// The assert runs only with assertions enabled; for any other variable kind, the cast
		// below fails either way.
		assert (instr.getCallee().getVar() instanceof StructuredVariable);
		StructuredVariable fb = (StructuredVariable) instr.getCallee().getVar();
		// TONTOF calls register no return edge, matching the special handling they get in
		// dispatch.
		if (!(instr.getCallee().getVar() instanceof PlcVariable.TONTOF))
			activateReturnEdge();
		// Replaces the state with the callee-side state that applyCall returns for these
		// parameters.
		currentProperty = this.currentProperty.applyCall(fb, instr.getParams());
	}
	
	protected void activateReturnEdge()
	{
		// Records that the callee's exit vertex may flow back through this call site's
		// exit-to-return edge; the set is created at the first call to that callee, and repeated
		// calls add nothing. Expects currentEdge to lead from a call vertex to a function entry.
		SAVertex callVertex = currentEdge.getSource();
		assert callVertex.isCall() && currentEdge.getTarget().getType() == VERTEX_TYPE.ENTRY;
		SAEdge exitToReturn = currentEdge.getExitToReturnEdgeForCall();
		SAVertex exit = currentEdge.getTarget().getFunction().getExit();
		// activate return edge
		if (!returnInstructionToActivatedReturnEdge.containsKey(exit))
		{
			Set<SAEdge> newSet = new HashSet<SAEdge>();
			newSet.add(exitToReturn);
			returnInstructionToActivatedReturnEdge.put(exit, newSet);
		} else {
			Set<SAEdge> activatedExitEdges = returnInstructionToActivatedReturnEdge.get(exit);
			if (!activatedExitEdges.contains(exitToReturn))
				activatedExitEdges.add(exitToReturn);
		}
	}

	@Override
	public void visit(PlcIRInstruction.CallIndirect instr)
	{
		// The callee block is taken from the function of the edge's target because an indirect
		// call names no fixed callee; a missing block throws AssertionError even with assertions
		// disabled.
		SAFunctionSubgraph targetFunction = currentEdge.getTarget().getFunction();
		StructuredVariable fb = targetFunction.getFb();
		if (fb == null)
			throw new AssertionError();
		activateReturnEdge();
		currentProperty = currentProperty.applyCall(fb, instr.getParams());
	}

	// only the first target is inspected
	private void genericCallToReturnEdgeVisit(Set<StructuredVariable> targets, List<PlcOperand> params)
	{
		// Member i of the block is paired with actual parameter i, and positions past the end of
		// the parameter list are skipped. Only OUTPUT and INOUT members whose actual is a plain
		// variable reference cause a removal. Any storage type not listed throws
		// StaticAnalyzerException.
		for (StructuredVariable fb : targets)
		{
			for (int i = 0; i < fb.getNumberOfMembers(); i++)
			{
				PlcVariable memberVariable = fb.getMemberByIndex(i);
				if (memberVariable == null) // TODO this should not be necessary, it is an inconsistency in the input
					continue;
				switch (memberVariable.getStorageType()) {
				case INPUT:
				case LOCAL:
				case GLOBAL:
				case TEMP:
					break;
				case OUTPUT:
				case INOUT:
					PlcOperand op = null;
					if (i < params.size())
						op = params.get(i);
					if (op != null && op instanceof PlcOperand.VarRef)
					{
						currentProperty.remove(((PlcOperand.VarRef) op).getVar());
					}
					break;
				default:
					throw new StaticAnalyzerException("unexpected storage type " + memberVariable.getStorageType());
				}
			}
			break;
		}
	}

	@Override
	public void visit(PlcIRInstruction.CallSummary instr)
	{
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcIRInstruction.BranchUnless instr)
	{
		// Uses the condition stored on this edge's branch wrapper; the instr argument is not read.
		currentProperty.intersectWithSelf(((BranchInstructionWrapper) currentEdge.getInstructionWrapper()).getCondition());
	}

	@Override
	public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr)
	{
		throw new arcade.errors.NotImplementedError();
	}

	@Override
	public void visit(PlcIRInstruction.AssignTop instr)
	{
		Set<PlcVariable> targets;
		// A reference target may denote several variables, and each of them is eliminated.
		if (instr.getLhs().isReference())
		{
			PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
			Reference ref = (Reference) instr.getLhs();
			targets = ppw.getReferences(ref.getRef());
		} else {
			targets = new HashSet<PlcVariable>(2);
			VarRef v = (VarRef) instr.getLhs();
			targets.add(v.getVar());
		}

		for (PlcVariable target : targets)
		{
			currentProperty.eliminate(target);
		}
	}

	@Override
	public void visit(TransferFunction t)
	{
		currentProperty.applyTransferFunction(t);
	}

	/**
	 * An UNKNOWN target type is first narrowed by selectBestType. Integer types then get
	 * REAL_TO_INT and real types get INT_TO_REAL; any other type returns v unchanged.
	 */
	protected AbstractValue enforceType(AbstractValue v, PlcType toType)
	{
		if (toType.getElementaryType() == PlcElementaryType.UNKNOWN)
		{
			PlcUnknownType unknownType = (PlcUnknownType) toType;
			toType = unknownType.selectBestType();
		}

		PlcElementaryType elementaryType = toType.getElementaryType();
		if (elementaryType.isAnyInt())
		{
			v = v.unary_operation(AbstractOperation.OP1.REAL_TO_INT);
		}

		if (elementaryType.isAnyReal())
		{
			v = v.unary_operation(AbstractOperation.OP1.INT_TO_REAL);
		}

		return v;
	}
	
	/**
	 * Supplied by the constructing code; dispatch calls it once per collected exit-to-return edge.
	 */
	public interface CopyValues
	{
		public void copyValuesForTo(SAVertex from, AbstractionState to);
	}
}
