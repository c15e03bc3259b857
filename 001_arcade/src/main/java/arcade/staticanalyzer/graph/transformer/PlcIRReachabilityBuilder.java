/*
 * Checks with the Z3 solver whether any of a set of candidate edges can be taken on some path from
 * the graph entry. The constructor sorts the program's variables into input and local sets. test
 * first encodes each candidate edge. It then walks backwards from their sources to the entry and
 * encodes every incoming edge it meets. For each of these it sets preIndex, postIndex and
 * isTrueBranch, then calls accept, and the matching visit method leaves its formula in
 * localRelation. Finally, boolean reachability constants for vertices and edges tie the formulas
 * together, and the solver tests each candidate edge on its own.
 */
package arcade.staticanalyzer.graph.transformer;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.Alias;
import arcade.simulator.plc.st.PlcIRInstruction.ArrayIndex;
import arcade.simulator.plc.st.PlcIRInstruction.Assign;
import arcade.simulator.plc.st.PlcIRInstruction.AssignTop;
import arcade.simulator.plc.st.PlcIRInstruction.Assume;
import arcade.simulator.plc.st.PlcIRInstruction.BranchUnless;
import arcade.simulator.plc.st.PlcIRInstruction.BranchUnlessOrBooleanAbstraction;
import arcade.simulator.plc.st.PlcIRInstruction.Call;
import arcade.simulator.plc.st.PlcIRInstruction.CallIndirect;
import arcade.simulator.plc.st.PlcIRInstruction.CallSummary;
import arcade.simulator.plc.st.PlcIRInstruction.Jump;
import arcade.simulator.plc.st.PlcIRInstruction.Member;
import arcade.simulator.plc.st.PlcIRInstruction.Return;
import arcade.simulator.plc.st.PlcIRInstruction.TransferFunction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.staticanalyzer.graph.SAEdge.BranchInstructionWrapper;
import arcade.staticanalyzer.graph.transformer.SAGraphTransformer.TransformGraph;
import arcade.staticanalyzer.graph.transformer.SAGraphTransformer.TransformGraph.Halfedge;
import arcade.staticanalyzer.plc.PlcProgramWrapper;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Builds Z3 constraints for the paths from the graph entry to the given edges and checks whether
 * any of those edges can be taken. Each variable gets one integer constant per vertex, named by
 * appending "@" and the vertex number. Only Assign, Jump, Return, BranchUnless and widening-hint
 * instructions are encoded; the others throw NotImplementedError.
 */
public class PlcIRReachabilityBuilder implements PlcIRInstructionVisitor {
    
    /**
     * Output of the most recent visit call. It is only valid right after accept and is overwritten
     * by the next instruction.
     */
    private BoolExpr localRelation;
    /**
     * Each variable here and in inVariables gets a frame equation on every edge. Storage classes
     * outside the switch below are never tracked.
     */
    private Set<String> localVariables;
    private Set<String> inVariables;
    
    /**
     * A single context is shared with opVisitor, so every expression the two build can be combined
     * in one solver.
     */
    private Context context;
    private PlcIRReachabilityOperandVisitor opVisitor;
    /**
     * Vertex numbers used as the "@" suffixes: postIndex for the value after the edge and preIndex
     * for the value before it.
     */
    private int postIndex;
    private int preIndex;
    /**
     * Only branch wrappers update this field, so it keeps the value from the last branch edge.
     * Only visit(BranchUnless) reads it.
     */
    private boolean isTrueBranch;
    
    public PlcIRReachabilityBuilder(PlcProgramWrapper prog) {
        HashMap<String, String> options = new HashMap<>();
        options.put("unsat_core", "true");
        
        context = new Context(options);
        opVisitor = new PlcIRReachabilityOperandVisitor(context);
        
        localVariables = new TreeSet<>();
        inVariables = new TreeSet<>();
        
        // Null slots in the address map are skipped.
        for(PlcVariable variable : prog.addressToVariableMap) {
            if(variable == null) continue;
            StorageClass storageClass = variable.getStorageType();
            // There is no default case, so any other storage class is left out of both sets.
            switch(storageClass) {
            case INPUT:
            case INOUT:
                inVariables.add(variable.getFullyQualifiedName());
                break;
            case OUTPUT:
            case LOCAL:
            case TEMP:
                localVariables.add(variable.getFullyQualifiedName());
                break;
            }
        }
    }
    
    /**
     * Returns true as soon as one edge in edges is satisfiable together with entry reachability.
     * It returns false when none is, or when edges is empty.
     */
    public boolean test(TransformGraph graph, Collection<TransformGraph.Edge> edges) {
        Set<Integer> added = new TreeSet<>();
        Stack<Integer> stack = new Stack<>();
        List<BoolExpr> trans = new ArrayList<>();
        
        for(TransformGraph.Edge e : edges) {
            // The indices must be set before accept, because the visit methods read them to name
            // the pre and post constants.
            preIndex = e.source;
            postIndex = e.target;
            if(e.instructionWrapper instanceof BranchInstructionWrapper) {
                isTrueBranch = ((BranchInstructionWrapper) e.instructionWrapper).isTrueBranch();
            }
            if(e.instructionWrapper != null && e.instructionWrapper.getInstruction() != null) {
                e.instructionWrapper.getInstruction().accept(this);
                // The guard is built by walking predecessors back from the edge's source through
                // its backward half-edge.
                BoolExpr cond = reachabilityCondition(graph, e.backward());
                trans.add(context.mkImplies(cond, localRelation));
            } else {
                List<BoolExpr> assignments = new ArrayList<>();
                addAssignments(assignments);
                trans.add(context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()])));
            }
            stack.push(e.source);
        }
        
        // Depth-first walk backwards from the candidate sources. The entry is never expanded, and
        // each other vertex is expanded once, which adds formulas for all of its incoming edges.
        while(!stack.empty()) {
            Integer v = stack.pop();
            if(v.equals(graph.entry) || added.contains(v)) {
                continue;
            }
            
            added.add(v);
            postIndex = v;
            
            // In backwardEdges a half-edge's target is the predecessor vertex, so it supplies the
            // pre suffix.
            for(TransformGraph.Halfedge e : graph.backwardEdges.get(v)) {
                preIndex = e.target;
                
                if(e.instructionWrapper == null || e.instructionWrapper.getInstruction() == null) {
                    List<BoolExpr> assignments = new ArrayList<>();
                    addAssignments(assignments);
                    trans.add(context.mkImplies(reachabilityCondition(graph, e),
                            context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]))));
                } else {
                    if(e.instructionWrapper instanceof BranchInstructionWrapper) {
                        BranchInstructionWrapper bwrap = (BranchInstructionWrapper) e.instructionWrapper;
                        isTrueBranch = bwrap.isTrueBranch();
                    }
                    e.instructionWrapper.getInstruction().accept(this);
                    BoolExpr cond = reachabilityCondition(graph, e);
                    trans.add(context.mkImplies(cond, localRelation));
                }
                
                // A vertex can be pushed more than once. The added check at pop time drops the
                // duplicates.
                if(!added.contains(e.target)) {
                    stack.add(e.target);
                }
            }
        }
        
        // Targets are added so that they also get a vertex-reachability equation. The entry is
        // added only when it is one of these targets, so otherwise its constant is set only by the
        // assertion below.
        for(TransformGraph.Edge e : edges) {
            added.add(e.target);
        }
        
        // Ties each vertex's constant to the disjunction of its incoming edge terms and each edge
        // constant to its term. Example: vertex 5 has preds 3 (plain) and 4 (false branch on c).
        // This gives #RE3_5 = #RV3, #RE4_5 = #RV4 ∧ ¬c@4 and #RV5 = false ∨ #RV3 ∨ (#RV4 ∧ ¬c@4).
        // A vertex with no predecessors gets false.
        for(Integer i : added) {
            List<Halfedge> predecs = graph.backwardEdges.get(i);
            int idx = i;
            
            BoolExpr preReach = predecs.stream().map(he -> {
                BoolExpr pre = context.mkBoolConst("#RV" + he.target);
                if(he.instructionWrapper == null) {
                    trans.add(context.mkEq(pre, context.mkBoolConst("#RE" + he.target + "_" + idx))); 
                    return pre;
                }
                PlcIRInstruction instr = he.instructionWrapper.getInstruction();
                if(instr == null) {
                    trans.add(context.mkEq(pre, context.mkBoolConst("#RE" + he.target + "_" + idx))); 
                    return pre;
                }
                if(instr instanceof PlcIRInstruction.BranchUnless) {
                    PlcIRInstruction.BranchUnless branch = (PlcIRInstruction.BranchUnless) instr;
                    // The branch condition is read at the predecessor vertex, the one whose
                    // variables it tests.
                    BoolExpr branchCode = (BoolExpr) opVisitor.buildExpressionCode(branch.getCondition(), he.target);
                    BranchInstructionWrapper bwrap = (BranchInstructionWrapper) he.instructionWrapper;
                    if(!bwrap.isTrueBranch()) {
                        branchCode = context.mkNot(branchCode);
                    }
                    trans.add(context.mkEq(context.mkAnd(pre, branchCode), context.mkBoolConst("#RE" + he.target + "_" + idx))); 
                    return context.mkAnd(pre, branchCode);
                }
                trans.add(context.mkEq(pre, context.mkBoolConst("#RE" + he.target + "_" + idx))); 
                return pre;
            }).reduce(context.mkFalse(), (l, r) -> context.mkOr(l, r));
            
            trans.add(context.mkEq(preReach, context.mkBoolConst("#RV" + i)));
        }
        
        Solver solver = context.mkSolver();
        // The entry is assumed reachable, and everything else must follow from it.
        solver.add(context.mkBoolConst("#RV" + graph.entry));
        for(BoolExpr e : trans) {
            solver.add(e);
        }
        
        // This is checked only when Java assertions are enabled, and the failure message is the
        // solver's dump.
        assert solver.check() == Status.SATISFIABLE : solver.toString();
        
        // Each edge is tried inside its own push/pop scope, so one edge's assumption never
        // constrains the next edge's check.
        for(TransformGraph.Edge e : edges) {
            solver.push();
            solver.add(context.mkBoolConst("#RE" + e.source + "_" + e.target));
            
            if(solver.check() == Status.SATISFIABLE) {
                return true;
            }
            
            solver.pop();
        }
        return false;
    }
    
    private BoolExpr reachabilityCondition(TransformGraph graph, Halfedge e) {
        // A fresh path set per query, so each top-level condition starts with no vertices blocked.
        return reachabilityCondition(graph, e, new TreeSet<>());
    }
    
    /**
     * A vertex already on the current path gives false, so cycles end the recursion.
     */
    private BoolExpr reachabilityCondition(TransformGraph graph, Halfedge e, Set<Integer> onPath) {
        List<Halfedge> predecs = graph.backwardEdges.get(e.target);
        
        // The entry test comes before the empty-predecessor test, so an entry with no predecessors
        // still yields true.
        if(e.target == graph.entry) {
            return context.mkTrue();
        }
        
        if(predecs.size() == 0) {
            // Unreachable from the entry point
            return context.mkFalse();
        }
        
        // add returns false when the vertex is already on the current path.
        if(!onPath.add(e.target)) {
            return context.mkFalse();
        }
        
        BoolExpr precond;
        // The condition is the OR of the conditions of every predecessor path, each walked on its
        // own.
        if(predecs.size() == 1) {
            precond = reachabilityCondition(graph, predecs.get(0), onPath);
        } else {
            precond = predecs.stream().map(he -> reachabilityCondition(graph, he, onPath))
                    .reduce((l, r) -> context.mkOr(l, r)).get();
        }
        // Removed after the recursion so that other paths passing through this vertex can still
        // use it.
        onPath.remove(e.target);
        
        // The wrapper's condition operand is conjoined, evaluated with the variables at e.target,
        // the predecessor.
        if(e.instructionWrapper != null && e.instructionWrapper instanceof BranchInstructionWrapper) {
            PlcOperand cond = ((BranchInstructionWrapper) e.instructionWrapper).getCondition();
            precond = context.mkAnd(precond, (BoolExpr) opVisitor.buildExpressionCode(cond, e.target));
        }
        
        return precond;
    }
    
    
    /**
     * Frame equations: every tracked variable keeps its value from preIndex to postIndex, e.g. x@7
     * = x@3 for postIndex 7 and preIndex 3.
     */
    private void addAssignments(List<BoolExpr> exprs) {
        for(String p : localVariables) {
            exprs.add(context.mkEq(context.mkIntConst(p + "@" + postIndex), context.mkIntConst(p + "@" + preIndex)));
        }
        for(String p : inVariables) {
            exprs.add(context.mkEq(context.mkIntConst(p + "@" + postIndex), context.mkIntConst(p + "@" + preIndex)));
        }
    }

    /**
     * Same as addAssignments but skips the overwritten variable. That variable is then fixed only
     * by the assignment equation. Example: for x := y on edge 3→7 this gives y@7 = y@3, but no x@7
     * = x@3.
     */
    private void addAssignmentsExcept(String overwritten, List<BoolExpr> exprs) {
        for(String p : localVariables) {
            if(!p.equals(overwritten))
                exprs.add(context.mkEq(context.mkIntConst(p + "@" + postIndex), context.mkIntConst(p + "@" + preIndex)));
        }
        for(String p : inVariables) {
            if(!p.equals(overwritten))
                exprs.add(context.mkEq(context.mkIntConst(p + "@" + postIndex), context.mkIntConst(p + "@" + preIndex)));
        }
    }
    
    
    @Override
    public void visit(Assign instr) {
        // The left side is named at the post vertex and the right side at the pre vertex. As a
        // result a self-update such as x := x + 1 links x@post to x@pre instead of forming a
        // contradiction.
        Expr lhs = opVisitor.buildExpressionCode(instr.getLhs(), postIndex);
        Expr rhs = opVisitor.buildExpressionCode(instr.getRhs(), preIndex);
        
        BoolExpr assign = context.mkEq(lhs, rhs);
        List<BoolExpr> assignments = new ArrayList<>();
        // Casts the left operand to VarRef, so any other operand kind raises ClassCastException.
        addAssignmentsExcept(((VarRef) instr.getLhs()).getVar().getFullyQualifiedName(), assignments);
        
        localRelation = context.mkAnd(assign, context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()])));
    }

    @Override
    public void visit(AssignTop instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(Assume instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(Alias instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(ArrayIndex instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(Member instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(Jump instr) {
        // A jump changes no variable, so the relation is just the identity frame.
        List<BoolExpr> assignments = new ArrayList<>();
        addAssignments(assignments);
        
        localRelation = context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]));
    }

    @Override
    public void visit(Return instr) {
        // Return is encoded the same way as a jump, as an identity frame.
        List<BoolExpr> assignments = new ArrayList<>();
        addAssignments(assignments);
        
        localRelation = context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]));
    }

    @Override
    public void visit(Call instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(CallIndirect instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(CallSummary instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(BranchUnless instr) {
        // The condition is evaluated on the pre-vertex values and negated on the false branch.
        Expr cond = opVisitor.buildExpressionCode(instr.getCondition(), preIndex);
        if (!isTrueBranch) {
            cond = context.mkNot((BoolExpr) cond);
        }
        
        List<BoolExpr> assignments = new ArrayList<>();
        addAssignments(assignments);
        
        // This is an implication, so when the condition fails the post-vertex values are left
        // unconstrained.
        localRelation = context.mkImplies((BoolExpr) cond, context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()])));
    }

    @Override
    public void visit(BranchUnlessOrBooleanAbstraction instr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(TransferFunction transferFunction) {
        // A widening hint carries no semantics here, so it is encoded as an identity frame. Any
        // other transfer function throws.
        if(transferFunction.isWideningHint()) {
            List<BoolExpr> assignments = new ArrayList<>();
            addAssignments(assignments);
            localRelation = context.mkAnd(assignments.toArray(new BoolExpr[assignments.size()]));
            return;
        }
        throw new NotImplementedError();
    }
    
}
