/*
 * Computes a flow-insensitive points-to set for every pointer variable in one instruction
 * sequence, all during construction. A first scan seeds targets from Alias instructions, records
 * which instructions write each pointer and builds a reverse dependency map. A worklist then
 * re-evaluates each pointer from its writers until no set grows and no weak flag changes. Results
 * are read afterwards through getReferences, the unmodifiable map and needsWeakUpdate, the last
 * telling whether a pointer was derived from an array element, directly or through other pointers.
 */
package arcade.staticanalyzer.plc.graphIndependentAnalyses;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcTypePointer;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.plc.core.PlcCompactInstructionVisitor;
import arcade.staticanalyzer.plc.core.PlcDFSOperandVisitor;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class PointerAnalysis {
    /**
     * Input sequence as given; only analyze reads it, during construction.
     */
    private Vector<PlcIRInstruction> instructions;
    /**
     * Points-to result: each pointer maps to the variables it may address. Sets only grow during
     * analyze.
     */
    private final Map<PlcVariable.Pointer, Set<PlcVariable>> pointerToTargetMap;
    /**
     * Pointers whose targets came from array indexing, directly or through another such pointer;
     * membership is never removed.
     */
    private final Set<PlcVariable.Pointer> weakUpdatePointer;
    /**
     * Set only after the fixed point is reached, so a second analyze call returns at once.
     */
    boolean alreadyAnalyzed;
    public PointerAnalysis(Vector<PlcIRInstruction> inputInstructions) {
        this.instructions = inputInstructions;
        pointerToTargetMap = new HashMap<>();
        weakUpdatePointer = new HashSet<>();
        this.alreadyAnalyzed = false;
        // The whole analysis runs eagerly here, so construction time grows with the instruction
        // count and the number of fixed-point rounds.
        analyze();
    }

    /**
     * Read-only view over the live map, not a copy; the inner sets are the same mutable sets that
     * analyze filled.
     */
    public Map<PlcVariable.Pointer,Set<PlcVariable>> getUnmodifiablePointerToTargetMap() {
        return Collections.unmodifiableMap(this.pointerToTargetMap);
    }

    /**
     * An unknown pointer gets an empty set inserted into the backing map. This lookup therefore
     * also adds a key that later shows up in getUnmodifiablePointerToTargetMap.
     */
    public Set<PlcVariable> getReferences(PlcVariable.Pointer p) {
        if(!pointerToTargetMap.containsKey(p)) {
            final Set<PlcVariable> s = new HashSet<>();
            pointerToTargetMap.put(p,s);
        }
        final Set<PlcVariable> s = pointerToTargetMap.get(p);
        return Collections.unmodifiableSet(s);
    }

    /**
     * A pointer the analysis never registered returns false.
     */
    public boolean needsWeakUpdate(PlcVariable.Pointer p){
        return weakUpdatePointer.contains(p);
    }

    private void analyze() {
        if(alreadyAnalyzed) {
            return;
        }

        // Local aliases of the result fields; the anonymous visitors below close over these.
        final Map<PlcVariable.Pointer, Set<PlcVariable>> references = this.pointerToTargetMap;
        final Set<PlcVariable.Pointer> weakUpdateSet = this.weakUpdatePointer;
        // Instructions whose evaluation may change each pointer's target set.
        final Map<PlcVariable.Pointer, Set<PlcIRInstruction>> pointerToWriteMap = new HashMap<>();
        // Pointers pending (re)evaluation. During the first scan it also serves as the registry of
        // known pointers: contains() decides whether a pointer's sets were already created.
        final Queue<PlcVariable.Pointer> worklist = new ArrayDeque<>();
        // Reverse edges: key q maps to the pointers whose targets are computed from q's targets,
        // so a change at q re-queues them.
        final Map<PlcVariable.Pointer, Set<PlcVariable.Pointer>> isDependedOnByMap = new HashMap<>();

        //Mapping Pointers to the instructions that write to them, pointerToWriteMap,
        // aswell as creating reverse dependencies for Instructions that write to pointer A and have the potential to write the same integer value that is pointed to by pointer B to A.
        for (PlcIRInstruction i : instructions) {
            // A fresh anonymous visitor per instruction. It keeps no state of its own and only
            // writes the shared local structures.
            i.accept(new PlcCompactInstructionVisitor() {
                // Registers a pointer: queues it for the first round and gives it empty write and
                // target sets. Callers check worklist.contains first, because a second call would
                // replace sets already filled.
                private void createDataStructures(PlcVariable.Pointer p) {
                    worklist.add(p);
                    pointerToWriteMap.put(p, new HashSet<>());
                    references.put(p, new HashSet<>());
                }

                @Override
                public void visit(PlcIRInstruction.Alias instr) {
                    final PlcVariable.Pointer p = instr.getP().getRef();
                    if (!worklist.contains(p)) {
                        createDataStructures(p);
                    }
                    // Alias seeds targets directly: its right-hand variable enters the target set
                    // and is never removed later. No write instruction is recorded for it.
                    references.get(p).add(instr.getRhs().getVar());
                }

                @Override
                public void visit(PlcIRInstruction.ArrayIndex instr) {
                    final PlcVariable.Pointer p = instr.getP().getRef();
                    if (!worklist.contains(p)) {
                        createDataStructures(p);
                    }
                    // The element pointer is later computed from the array pointer's targets; here
                    // only the write is recorded.
                    pointerToWriteMap.get(p).add(instr);
                }

                @Override
                public void visit(PlcIRInstruction.Member instr) {
                    final PlcVariable.Pointer p = instr.getP().getRef();
                    if (!worklist.contains(p)) {
                        createDataStructures(p);
                    }
                    // As with array indexing, the member pointer is recorded as written by this
                    // instruction.
                    pointerToWriteMap.get(p).add(instr);
                }

                @Override
                public void visit(PlcIRInstruction.Assign instr) {
                    final PlcOperand.LValue uncastedLhs = instr.getLhs();
                    //We never write to a pointer, anyway.
                    if (uncastedLhs.isReference()) {
                        return;
                    }

                    // Only assignments whose right side is an address expression count as pointer
                    // writes; all others are ignored.
                    if (!instr.getRhs().isAddress()) {
                        return;
                    }

                    if (uncastedLhs instanceof PlcOperand.Reference) {
                        return;
                    }

                    // After the checks above, the left side is taken to be a plain variable
                    // reference to a pointer. The assert checks this only when assertions are
                    // enabled.
                    final PlcOperand.VarRef lhsRef = (PlcOperand.VarRef) uncastedLhs;
                    assert (lhsRef.getVar() instanceof PlcVariable.Pointer);
                    final PlcVariable.Pointer p = (PlcVariable.Pointer) lhsRef.getVar();
                    if (!worklist.contains(p)) {
                        createDataStructures(p);
                    }
                    pointerToWriteMap.get(p).add(instr);
                    // Each RefAddr inside the right side yields an edge from its source pointer to
                    // p, so p is recomputed whenever a source gains targets.
                    instr.getRhs().accept(new ReferenceCollector(p, isDependedOnByMap));
                }


                @Override
                public void visit(PlcIRInstruction.Call instr) {
                    final PlcVariable callee = instr.getCallee().getVar();
                    //Timer has no pointer parameters
                    if (callee instanceof PlcVariable.TONTOF) {
                        return;
                    }
                    // Any other callee is treated as a structured block whose members line up with
                    // the parameter vector by index.
                    final PlcVariable.StructuredVariable castedCallee = (PlcVariable.StructuredVariable) callee;
                    final Vector<PlcOperand> params = instr.getParams();
                    for (int i = 0; i < params.size(); ++i) {
                        final PlcVariable member = castedCallee.getMemberByIndex(i);
                        // Only parameters bound to pointer-typed members matter; missing or
                        // non-pointer members are skipped.
                        if (member == null || member.getElementaryType() != PlcElementaryType.POINTER) {
                            continue;
                        }
                        final PlcOperand op = params.get(i);
                        //unused parameters have no operand
                        if (op == null) {
                            continue;
                        }
                        //This should not happen.
                        if (!(op instanceof PlcOperand.RefAddr)) {
                            System.err.println("Error occured. Writing a pointer expects a RefAddr as rhs. rhs is "
                                    + op.getClass() + ". Continuing without claim of correctness."
                            );
                            continue;
                        }
                        // paramP is the caller's pointer passed in and p is the callee's member.
                        // Both are registered, so either side can be queued.
                        final PlcVariable.Pointer paramP = ((PlcOperand.RefAddr) op).getP();
                        final PlcVariable.Pointer p = (PlcVariable.Pointer) member;

                        if (!worklist.contains(paramP)) {
                            createDataStructures(paramP);
                        }
                        if (!worklist.contains(p)) {
                            createDataStructures(p);
                        }
                        //input parameters are read in the function and written during the call.
                        if (member.getStorageType() == StorageClass.INPUT || member.getStorageType() == StorageClass.INOUT) {
                            // Input direction: member p depends on paramP, and the call counts as
                            // a write of p.
                            final ReferenceCollector rc = new ReferenceCollector(p, isDependedOnByMap);
                            op.accept(rc);
                            pointerToWriteMap.get(p).add(instr);
                        }
                        //output parameters are read in the calling block and written during the call.
                        if (member.getStorageType() == StorageClass.OUTPUT || member.getStorageType() == StorageClass.INOUT) {
                            // Output direction: a synthetic RefAddr to the member lets the same
                            // collector record the edge from member to paramP, and the call counts
                            // as a write of paramP. For INOUT both blocks run, giving edges in
                            // both directions.
                            final ReferenceCollector rc = new ReferenceCollector(paramP, isDependedOnByMap);
                            new PlcOperand.RefAddr(op.getType(), op.getSourcePosition(), p).accept(rc);
                            pointerToWriteMap.get(paramP).add(instr);
                        }
                    }
                }
                // Collects dependency edges for one written pointer: each RefAddr reached in an
                // operand adds that pointer to its source's dependent set. The raw Map type forces
                // the cast below.
                class ReferenceCollector extends PlcDFSOperandVisitor {
                    PlcVariable.Pointer pointer;
                    private final Map dependedOnByMap;

                    public ReferenceCollector(PlcVariable.Pointer p, Map map) {
                        this.dependedOnByMap = map;
                        this.pointer = p;
                    }

                    @Override
                    public void visit(PlcOperand.RefAddr operand) {
                        final PlcVariable.Pointer p = operand.getP();
                        if(!dependedOnByMap.containsKey(p)) {
                            dependedOnByMap.put(p,new HashSet<>());
                        }
                        ((Set) dependedOnByMap.get(p)).add(this.pointer);
                    }
                }
            });
        }

        //Check for each pointer to where it could possibly be set. Take the union of this and set of possible
        //synchronous possible targets of the pointers it depends on.
        //If this is not a subset of the set of possible targets, we have found a new possible target.
        //If we find a new possible target, we add pointers which possibly depend on the pointer into the worklist.
        //When the worklist is empty, we have found all Possible targets.
        //NOTE THAT THIS IS A LEAST FIXED POINT ITERATION, SO ALL EVALUATING INSTRUCTIONS
        //MUST BE *MONOTONOUS*! I..E NO NEGATIVE KNOWLEDGE!
        while(!worklist.isEmpty()) {
            // Pointers are processed in FIFO order. Since sets only grow, the order affects only
            // how many rounds are needed, not the result.
            final PlcVariable.Pointer p = worklist.poll();
            final Set<PlcVariable> potentialTargets = new HashSet<>();
            final boolean isWeakUpdateAlready;
            // Weak status before this round; it is compared afterwards to decide whether anything
            // changed.
            isWeakUpdateAlready = weakUpdateSet.contains(p);
            // AtomicBoolean serves as a mutable flag the anonymous visitor can set, because
            // captured locals must be effectively final.
            final AtomicBoolean needsWeakUpdate = new AtomicBoolean(false);
            // Candidate targets are filtered by the pointee's elementary type. For example, a
            // pointer to INT never takes a REAL member, even if its source pointer may reach one.
            final PlcElementaryType expectedType = ((PlcTypePointer)p.getType()).getPointeeType().getElementaryType();
            // Every queued pointer was registered in the first scan, so its write set exists. It
            // may be empty, as for pointers seeded only by Alias.
            for (PlcIRInstruction i: pointerToWriteMap.get(p)) {
                i.accept(new PlcCompactInstructionVisitor() {
                    // Reads a pointer's current targets, inserting an empty set for a pointer
                    // never registered, such as a RefAddr source that no instruction writes.
                    private Set<PlcVariable> getTargets(PlcVariable.Pointer p) {
                        if(references.get(p)==null) {
                            references.put(p,new HashSet<>());
                        }
                        return references.get(p);
                    }

                    // Also inserts an empty target set if needed, then reports whether the pointer
                    // is already weak.
                    private boolean getWeakUpdateStatus(PlcVariable.Pointer p) {
                        if(references.get(p)==null) {
                            references.put(p,new HashSet<>());
                        }
                        return weakUpdateSet.contains(p);
                    }

                    @Override
                    public void visit(PlcIRInstruction.ArrayIndex instr) {
                        final PlcOperand.Var array = instr.getArr();
                        assert(array instanceof PlcOperand.Reference);
                        final PlcVariable.Pointer arrayPointer = ((PlcOperand.Reference)array).getRef();
                        assert(p == instr.getP().getRef());
                        // Array indexing always makes the element pointer weak, and every element
                        // of matching type becomes a target. Example: if the array pointer may
                        // address one array of 4 INT members and the expected type is INT, all 4
                        // members are added.
                        needsWeakUpdate.set(true);
                        for(PlcVariable v : getTargets(arrayPointer)) {
                            if(!(v instanceof PlcVariable.ArrayVariable)) {
                                System.err.println(v + " is not an Array!");
                                continue;
                            }
                            final PlcVariable.ArrayVariable arrVar = (PlcVariable.ArrayVariable)v;
                            for(int i = 0; i < arrVar.getNumberOfMembers(); i++ ) {
                                final PlcVariable temp = arrVar.getMemberByIndex(i);
                                // Null members and members whose elementary type differs from
                                // expectedType are skipped.
                                if(temp!=null&&temp.getElementaryType() == expectedType) {
                                    potentialTargets.add(temp);
                                }
                            }
                        }

                    }

                    @Override
                    public void visit(PlcIRInstruction.Member instr) {
                        assert(p == instr.getP().getRef());
                        assert(instr.getStruct() instanceof PlcOperand.Reference);
                        final PlcVariable.Pointer structPointer = ((PlcOperand.Reference)instr.getStruct()).getRef();
                        // Member access inherits weakness from the struct pointer, so a member
                        // reached through an array element is weak too.
                        if(getWeakUpdateStatus(structPointer)) {
                            needsWeakUpdate.set(true);
                        }
                        for(PlcVariable v: getTargets(structPointer)){
                            if(!(v instanceof PlcVariable.StructuredVariable)) {
                                System.err.println(v + " is not an Array!");
                                continue;
                            }
                            final PlcVariable.StructuredVariable sVar = (PlcVariable.StructuredVariable)v;
                            final PlcVariable memberByIndex = sVar.getMemberByIndex(instr.getMemberIndex());
                            final PlcVariable memberByName = sVar.getMemberByName(instr.getMemberName());
                            // A candidate struct is used only when the index and name lookups
                            // return the same member object; otherwise it is skipped.
                            if(memberByIndex != memberByName) {
                                System.err.println(memberByIndex + " accessed by index is not the same as " + memberByName + " which was accessed by name." + sVar + " cannot be the correct struct!");
                                continue;
                            }

                            if (memberByIndex == null) {
                                System.err.println(sVar + " does not contain the member " + instr.getMemberName());
                                continue;
                            }
                            if(memberByIndex.getElementaryType() != expectedType) {
                                continue;
                            }
                            potentialTargets.add(memberByIndex);
                        }

                    }

                    @Override
                    public void visit(PlcIRInstruction.Assign instr) {
                        final PlcOperand.LValue uncastedLhs = instr.getLhs();
                        // The right side is cast to a single RefAddr; its source pointer's
                        // targets, filtered by type, and its weak status pass to p.
                        assert(uncastedLhs instanceof PlcOperand.VarRef);
                        final PlcOperand.VarRef lhsRef = (PlcOperand.VarRef) uncastedLhs;
                        assert (p == lhsRef.getVar());
                        final PlcOperand uncastedRhs = instr.getRhs();
                        assert(uncastedRhs instanceof PlcOperand.RefAddr);
                        PlcOperand.RefAddr rhsRef = (PlcOperand.RefAddr)uncastedRhs;
                        PlcVariable.Pointer rhsPointer = rhsRef.getP();
                        if(getWeakUpdateStatus(rhsPointer)) {
                            needsWeakUpdate.set(true);
                        }
                        for(PlcVariable v : getTargets(rhsPointer)) {
                            if(v.getElementaryType() != expectedType) {
                                continue;
                            }

                            potentialTargets.add(v);


                        }
                    }

                    @Override
                    public void visit(PlcIRInstruction.Call instr) {


                        // The call was recorded as a write of either a callee member or a caller
                        // pointer. Looking up p's name among the callee members tells the two
                        // apart.
                        final PlcVariable callee = instr.getCallee().getVar();
                        final PlcVariable.StructuredVariable castedCallee = (PlcVariable.StructuredVariable) callee;
                        int memberIndex = castedCallee.getMemberIndexByName(p.getIdentifierName());

                        // Name not found: p is a caller pointer passed to an OUTPUT or INOUT
                        // pointer member. It takes that member's targets, with the usual type
                        // filter and weak propagation.
                        if(memberIndex < 0) {
                            Vector<PlcOperand> params = instr.getParams();
                            for(int i = 0; i < params.size(); i++) {
                                PlcOperand op = params.get(i);
                                if(op != null && op instanceof PlcOperand.RefAddr) {
                                    PlcOperand.RefAddr r = (PlcOperand.RefAddr) op;
                                    final PlcVariable member = castedCallee.getMemberByIndex(i);
                                    if(r.getP() == p && member != null && member.getElementaryType() == PlcElementaryType.POINTER
                                            && (member.getStorageType() == StorageClass.OUTPUT || member.getStorageType() == StorageClass.INOUT)) {
                                        memberIndex = i;
                                        final PlcVariable.Pointer outMemberP = (PlcVariable.Pointer) member;
                                        if(getWeakUpdateStatus(outMemberP)) {
                                            needsWeakUpdate.set(true);
                                        }
                                        for(PlcVariable v : getTargets(outMemberP)) {
                                            if(v.getElementaryType() == expectedType) {
                                                potentialTargets.add(v);
                                            }
                                        }
                                    }
                                }
                            }
                            if(memberIndex < 0) {
                                assert(false);
                            }
                            // All caller-side work is done in the loop above, so the member-based
                            // path below is skipped.
                            return;
                        }

                        // The argument at the member's index is cast to the caller's RefAddr, and
                        // memberP is the callee member it binds.
                        PlcOperand.RefAddr paramRefAddr = (PlcOperand.RefAddr) instr.getParams().get(memberIndex);
                        PlcVariable.Pointer paramP = paramRefAddr.getP();
                        PlcVariable.Pointer memberP = (PlcVariable.Pointer) castedCallee.getMemberByIndex(memberIndex);
                        Set<PlcVariable> potentialNewTargets = null;
                        // p == memberP is an input flow from paramP into the member, and p ==
                        // paramP is an output flow back. Any other case contributes no targets.
                        if(p == memberP) {
                            potentialNewTargets = getTargets(paramP);
                            if(getWeakUpdateStatus(paramP)) {
                                needsWeakUpdate.set(true);
                            }
                        } else if(p == paramP) {
                            potentialNewTargets = getTargets(memberP);
                            if(getWeakUpdateStatus(memberP)) {
                                needsWeakUpdate.set(true);
                            }
                        } else {
                            potentialNewTargets = new HashSet<>();
                        }

                        for(PlcVariable v : potentialNewTargets) {
                            if(v.getElementaryType() != expectedType) {
                                continue;
                            }

                            potentialTargets.add(v);


                        }
                    }

                });

            }

            final Set<PlcVariable> currentTargets = references.get(p);
            // Nothing is new if every candidate is already a target and the weak flag would not
            // change. For example, current {x, y} with candidates {x} and no new weakness skips
            // the update.
            if(currentTargets.containsAll(potentialTargets)&& (isWeakUpdateAlready || !needsWeakUpdate.get())) {
                continue;
            }
            // Weakness is sticky: once set, later rounds never clear it.
            if(needsWeakUpdate.get()) {
                weakUpdateSet.add(p);
            }

            // The targets are only ever unioned, never replaced, so Alias seeds and earlier
            // results survive. Each step stays monotone, and the loop ends because the set of
            // variables is finite.
            currentTargets.addAll(potentialTargets);
            // A pointer without dependents has no map entry. Otherwise each dependent is queued
            // once, skipping those already pending.
            if(isDependedOnByMap.get(p)!=null) {
                for(PlcVariable.Pointer p2 : isDependedOnByMap.get(p)) {
                    if(!worklist.contains(p2)) {
                        worklist.add(p2);
                    }
                }
            }
        }
        alreadyAnalyzed = true;
    }

}
