/*
 * Translates the edges of an SA graph into bit-precise Z3 constraints, with one bit-vector
 * constant per variable and vertex, named by fully qualified name, "@" and vertex id. The
 * constructor sorts the program's variables into an input group (INPUT, INOUT) and a local group
 * (OUTPUT, LOCAL, TEMP). For each edge, encode sets preIndex and postIndex to the source and
 * target vertex ids and lets the edge's instruction visit this encoder, which leaves its result in
 * localRelation. That relation is then guarded by a reachability condition built from the chain of
 * incoming edges. resetInputs must be called before encode for the registered edge to lose its
 * input frame equalities.
 */
package arcade.staticanalyzer.graph;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.staticanalyzer.plc.PlcProgramWrapper;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes the edges of an SA graph as bit-precise Z3 constraints.
 * Variables are indexed by the id of the vertex they belong to.
 *
 */
public class PlcIRCycleFreeEncoder implements PlcIRInstructionVisitor {

	/**
	 * Variables are Z3 bit-vector constants named by fully qualified name, "@" and vertex id, e.g. "x"
	 * at vertex 7 is "x@7".
	 */
	private BoolExpr localRelation;

	/**
	 * Keyed by fully qualified name; as a TreeMap it yields frame equalities in sorted name order,
	 * so output is stable for the same variables.
	 */
	private Map<String, PlcVariable> localVariables;
	/**
	 * Input variables are carried over like locals, except on edges registered through
	 * resetInputs.
	 */
	private Map<String, PlcVariable> inVariables;

	private Context context;

	private PlcIRCycleFreeOperandVisitor opVisitor;

	/**
	 * Set by encode for each edge; the visit methods build left-hand sides at postIndex and
	 * right-hand sides and conditions at preIndex.
	 */
	private int postIndex;
	private int preIndex;

	/**
	 * Only written when the current edge holds a branch wrapper, so any other edge leaves the
	 * previous value; only the BranchUnless visit reads it.
	 */
	private boolean isTrueBranch;

	private List<SAEdge> inputResets;
	
	public PlcIRCycleFreeEncoder(Context ctx, PlcProgramWrapper prog){
		this.context = ctx;
		this.opVisitor = new PlcIRCycleFreeOperandVisitor(context);
		this.inputResets = new ArrayList<>();
		this.localVariables = new TreeMap<>();
		this.inVariables = new TreeMap<>();

		// Null slots are skipped, and variables of any other storage class get no frame equality,
		// so they are unconstrained between vertices.
		for(PlcVariable var : prog.addressToVariableMap){
			if(var==null){continue;}
			StorageClass storageType = var.getStorageType();
			switch(storageType) {
			case INPUT:
			case INOUT:
				inVariables.put(var.getFullyQualifiedName(), var);
				break;
			case OUTPUT:
			case LOCAL:
			case TEMP:
				localVariables.put(var.getFullyQualifiedName(), var);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Returns one constraint per edge in the order of graph.getEdges(), leaving out only the main
	 * exit to main entry edge.
	 */
	public List<BoolExpr> encode(SAGraph graph){
		List<BoolExpr> trans = new ArrayList<>();
		for(SAEdge e : graph.getEdges()){
			this.preIndex = e.getSource().getId();
			this.postIndex = e.getTarget().getId();
			if((graph.getMain().getEntry().getId()==this.postIndex)&&(graph.getMain().getExit().getId()==this.preIndex)) {
				// skip the artificial edge from the main exit back to the main entry
				continue;
			}
			if(e.hasInstruction()){
				if(e.getInstructionWrapper() instanceof SAEdge.BranchInstructionWrapper) {
					SAEdge.BranchInstructionWrapper bwrap = (SAEdge.BranchInstructionWrapper)e.getInstructionWrapper();
					this.isTrueBranch = bwrap.isTrueBranch();					
				}
				// The visit call leaves its result in localRelation, which is read on the next
				// line.
				e.getInstruction().accept(this);
				BoolExpr cond = this.reachabilityCondition(graph, e);
				// An instruction's effect only holds when its edge can be reached, e.g. reach(e)
				// => (x@7 == x@3 + 1 AND y@7 == y@3).
				trans.add(context.mkImplies(cond, this.localRelation));
			}
			else{ // edge without instruction: values are carried over
				// An edge without an instruction is encoded unconditionally, as plain frame
				// equalities between its source and target.
				List<BoolExpr> assignments = new ArrayList<>();
				this.addAssignments(assignments);
				trans.add(
						context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]))
						);
			}
		}
		return trans;
	}

	/**
	 * Walks backwards through incoming edges. An edge whose target is the main entry yields true,
	 * and a source without incoming edges yields false. Several predecessors are joined with OR,
	 * and a branch edge additionally conjoins its condition evaluated at its source vertex's
	 * index. For example, if source vertex 4 has incoming edges a and b and e is a branch, the
	 * result is (reach(a) OR reach(b)) AND c@4.
	 */
	private BoolExpr reachabilityCondition(SAGraph graph, SAEdge e) {
		Collection<SAEdge> predecs = e.getSource().getIncomingEdges();
		if (e.getTarget() == graph.getMain().getEntry()) {
			// edges into the main entry are always reachable
			return context.mkTrue();
		}
		if (predecs.size() == 0) {
			// no predecessors: the edge is not reachable
			return context.mkFalse();
		}
		BoolExpr precond;
		if (predecs.size() == 1) {
			precond = reachabilityCondition(graph, predecs.iterator().next());
		}
		else {
			precond = predecs.stream()
					.map(he -> reachabilityCondition(graph, he))
					.reduce((l,r) -> context.mkOr(l,r))
					.get();
		}
		if (e.hasInstruction() && e.getInstructionWrapper() instanceof SAEdge.BranchInstructionWrapper) {
			PlcOperand cond = ((SAEdge.BranchInstructionWrapper) e.getInstructionWrapper()).getCondition();
			precond = context.mkAnd(precond, (BoolExpr)this.opVisitor.buildExpressionCode(cond, e.getSource().getId()));
		}
		return precond;
	}

	/**
	 * Adds equalities for all local variables first. The input equalities are added only when the
	 * current pre/post pair does not match a registered reset edge.
	 */
	private void addAssignments(List<BoolExpr> exprs) {
		for(Map.Entry<String, PlcVariable> entry : localVariables.entrySet()){
			String name = entry.getKey();
			int width = entry.getValue().getBitSize();
			// Frame condition, e.g. on an edge from vertex 3 to 7: x@7 == x@3.
			exprs.add(context.mkEq(
					context.mkBVConst(name+"@"+this.postIndex, width),
					context.mkBVConst(name+"@"+this.preIndex, width)
					));
		}
		// Reset edges are matched by source and target ids, not by edge identity.
		for (SAEdge e : inputResets) {
			if (e.getSource().getId() == this.preIndex && e.getTarget().getId() == this.postIndex)
				return;
		}
		for(Map.Entry<String, PlcVariable> entry : inVariables.entrySet()){
			String name = entry.getKey();
			int width = entry.getValue().getBitSize();
			exprs.add(context.mkEq(
					context.mkBVConst(name+"@"+this.postIndex, width),
					context.mkBVConst(name+"@"+this.preIndex, width)
					));
		}
	}

	/**
	 * Same as addAssignments, but leaves out the assigned variable in both groups so that its new
	 * value is constrained only by the assignment.
	 */
	private void addAssignmentsExcept(String overwritten, List<BoolExpr> exprs) {
		for(Map.Entry<String, PlcVariable> entry : localVariables.entrySet()){
			String name = entry.getKey();
			if (name.equals(overwritten)) continue;
			int width = entry.getValue().getBitSize();
			exprs.add(context.mkEq(
					context.mkBVConst(name+"@"+this.postIndex, width),
					context.mkBVConst(name+"@"+this.preIndex, width)
					));
		}
		for (SAEdge e : inputResets) {
			if (e.getSource().getId() == this.preIndex && e.getTarget().getId() == this.postIndex)
				return;
		}
		for(Map.Entry<String, PlcVariable> entry : inVariables.entrySet()){
			String name = entry.getKey();
			if (name.equals(overwritten)) continue;
			int width = entry.getValue().getBitSize();
			exprs.add(context.mkEq(
					context.mkBVConst(name+"@"+this.postIndex, width),
					context.mkBVConst(name+"@"+this.preIndex, width)
					));
		}	
	}

	
	/**
	 * An assignment is translated to a statement of the form
	 * 		lhs' = rhs AND var' = var for all other variables
	 */
	@Override
	public void visit(PlcIRInstruction.Assign instr) {
		// The target is read at the post vertex and the source at the pre vertex, giving lhs@post
		// == rhs@pre.
		Expr lhs = this.opVisitor.buildExpressionCode(instr.getLhs(), this.postIndex);
		Expr rhs = this.opVisitor.buildExpressionCode(instr.getRhs(), this.preIndex);
		// adjust sizes
		int lSize = instr.getLhs().getElementaryType().getBitSize();
		int rSize = instr.getRhs().getElementaryType().getBitSize();
		// Widens the narrower side to the wider width so that mkEq compares equal widths, using
		// its own signedness. For example, an unsigned 8-bit lhs against a 16-bit rhs is
		// zero-extended by 8 bits.
		if (lSize != rSize) {
			if (lSize < rSize) {
				if (instr.getLhs().getElementaryType().isSigned())
					lhs = context.mkSignExt(rSize - lSize, (BitVecExpr)lhs);
				else
					lhs = context.mkZeroExt(rSize - lSize, (BitVecExpr)lhs);
			}
			else /* (lSize > rSize) */ {
				if (instr.getRhs().getElementaryType().isSigned())
					rhs = context.mkSignExt(lSize - rSize, (BitVecExpr)rhs);
				else
					rhs = context.mkZeroExt(lSize - rSize, (BitVecExpr)rhs);
			}
		}
		BoolExpr assign = context.mkEq(lhs, rhs);

		List<BoolExpr> assignments = new ArrayList<>();
		// The cast requires the left-hand side to be a plain variable reference; any other operand
		// kind throws ClassCastException.
		this.addAssignmentsExcept(((PlcOperand.VarRef)instr.getLhs()).getVar().getFullyQualifiedName(), assignments);

		this.localRelation = context.mkAnd(assign, context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()])));
	}


	@Override
	public void visit(PlcIRInstruction.AssignTop instr) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcIRInstruction.Assume instr) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcIRInstruction.Alias instr) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcIRInstruction.ArrayIndex instr) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcIRInstruction.Member instr) {
		throw new NotImplementedError();
	}

	@Override
	public void visit(PlcIRInstruction.Jump instr) {
		// jumps only carry all values over
		List<BoolExpr> assignments = new ArrayList<>();
		this.addAssignments(assignments);
		this.localRelation = context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]));
	}

	@Override
	public void visit(PlcIRInstruction.Return instr) {
		// returns, like jumps, only carry all values over
		List<BoolExpr> assignments = new ArrayList<>();
		this.addAssignments(assignments);
		this.localRelation = context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]));
	}

	@Override
	public void visit(PlcIRInstruction.Call instr) {
		throw new NotImplementedError();
	}


	@Override
	public void visit(PlcIRInstruction.CallIndirect instr) {
		throw new NotImplementedError();
	}

	
	@Override
	public void visit(PlcIRInstruction.CallSummary instr) {
		throw new NotImplementedError();
	}


	@Override
	public void visit(PlcIRInstruction.BranchUnless instr) {
		// the true branch requires the condition, the other branch its negation
		Expr cond = this.opVisitor.buildExpressionCode(instr.getCondition(), this.preIndex);
		// isTrueBranch was set by encode for this edge; the false branch uses the negated
		// condition.
		if (!isTrueBranch) cond = context.mkNot((BoolExpr)cond);
		
		List<BoolExpr> assignments = new ArrayList<>();
		this.addAssignments(assignments);
		// The frame equalities hold only under the branch condition, so the relation is cond =>
		// frame.
		this.localRelation = context.mkImplies((BoolExpr)cond, context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()])));
	}


	@Override
	public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr) {
		throw new NotImplementedError();
	}


	@Override
	public void visit(PlcIRInstruction.TransferFunction transferFunction) {
		// only widening hints are supported; they carry all values over
		if (transferFunction.isWideningHint()) {
			List<BoolExpr> assignments = new ArrayList<>();
			this.addAssignments(assignments);
			this.localRelation = context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]));
		}
		else {
			throw new NotImplementedError();
		}
	}

	/**
	 * Registers an edge on which the input variables are not carried over.
	 * @param reset
	 */
	public void resetInputs(SAEdge reset) {
		// Takes effect only for edges encoded after this call, since encode consults the list
		// while building each relation.
		this.inputResets.add(reset);
	}
}
