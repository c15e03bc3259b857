/*
 * Computes a backward live-variable analysis over the static-analysis graph of a PLC program and
 * stores, for each vertex, the set of variable addresses that may still be read later. perform()
 * fixes the order: an empty set for every vertex, a bottom-up table of the globals each function
 * needs, a worklist fixpoint, then the reachability variable is forced live everywhere and a
 * separate address set for the simulator is derived before saving. Each edge is transferred
 * through the shared fields entrySet and vertex. analyzeEdge loads the target's set, a special
 * handler or the edge's action list (visited in reverse through the visitor callbacks) edits it,
 * and the fixpoint unions the result into the source's set.
 */
package arcade.staticanalyzer.plc;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.analyses.actionlist.Action;
import arcade.staticanalyzer.datastructures.LvaLatticeElementSymbolic;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.Property;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

public class PlcLvaBuilder extends Analysis implements PlcActionListBuilder.PLCActionListVisitor {

    /**
     * Source vertex of the edge being analysed; set by analyzeEdge and read by the edge handlers
     * to find the current function, its entry and its exit.
     */
    private SAVertex vertex;
    /**
     * One scratch set reused for every edge: analyzeEdge clears it and refills it from the target
     * vertex, the handlers and visit callbacks edit it, and the fixpoint copies its contents into
     * the source vertex before the next edge reuses it.
     */
    private final PlcLvaLatticeElement entrySet;
    /**
     * The program cast once to the PLC wrapper; used to list variables by storage class and to
     * fetch all globals.
     */
    private PlcProgramWrapper wrapper;
    // For each function, the global variables used by the function or by its callees.
    private Map<SAFunctionSubgraph, Set<PlcVariable>> globalsPerFunction;

    // After performFixpoint(), this map contains for each vertex its Live Variable property.
    private final HashMap<SAVertex, PlcLvaLatticeElement> vertexProperties = new HashMap<SAVertex, PlcLvaLatticeElement>();

    // Kept separately so the simulator can fetch it through the getter;
    // it is not saved together with the other analysis results.
    private Set<Integer> liveVariableAddressesForSimulator;

    /**
     * Returns null before perform() has run, since the set is only created there.
     */
    public Set<Integer> getLiveVariableAddressesForSimulator() {
        return liveVariableAddressesForSimulator;
    }

    public PlcLvaBuilder(PlcStaticAnalyzedProgram program) {
        super(program);
        this.entrySet = new PlcLvaLatticeElement();
        // The cast requires the analysed program to be a PlcProgramWrapper; any other program type
        // fails here with a ClassCastException.
        wrapper = (PlcProgramWrapper) program.program;
    }

    /**
     * Every vertex of every listed function starts with an empty set, so vertexProperties.get
     * finds an element for them and liveness only grows from empty by union.
     */
    private void init() {
        program.getGraph().getFunctions().forEach(this::initFunction);
    }

    private void initFunction(SAFunctionSubgraph function) {
        for (SAVertex vertex : function.getVertices()) {
            vertexProperties.put(vertex, new PlcLvaLatticeElement());
        }
    }

    /**
     * Runs last in perform(), after the reachability address was added, and writes each vertex's
     * final set into the program's vertex results.
     */
    protected void save() {
        program.getGraph().getFunctions().forEach(this::saveFunction);
    }

    private void saveFunction(SAFunctionSubgraph function) {
        for (SAVertex vertex : function.getVertices()) {
            savePropertyToVertex(vertexProperties.get(vertex), vertex);
        }
    }

    protected void savePropertyToFunction(Property behavior, SAFunctionSubgraph function) {
        // The cast requires the stored property to be an LvaLatticeElementSymbolic, which
        // PlcLvaLatticeElement extends.
        program.functionResult.setLvaResult(function, (LvaLatticeElementSymbolic) behavior);
    }

    protected void savePropertyToVertex(Property property, SAVertex vertex) {
        program.vertexResult.setLvaResult(vertex, (LvaLatticeElementSymbolic) property);
    }

    @Override
    protected void perform() {
        // A fresh set per run, so addresses from an earlier run do not carry over.
        this.liveVariableAddressesForSimulator = new HashSet<Integer>();
        init();
        // Must run before the fixpoint, because the loop and exit-to-return handlers read
        // globalsPerFunction for the current function.
        this.globalsPerFunction = calculateNeededGlobalVariables();
        performFixpoint();
        // The reachability variable is added to every vertex only after the fixpoint, so it never
        // takes part in propagation, and before calculateLiveVariablesForSimulator, so the main
        // exit's set, and with it the simulator set, contain it.
        int dcvAddress = ((PlcProgramWrapper)program.program).getReachablityVar().getAddress();
        vertexProperties.values().forEach( eS -> eS.add(dcvAddress));
        calculateLiveVariablesForSimulator();

        save();
    }

    /**
     * Uses the information from {@link #vertexProperties} to fill the set {@link #liveVariableAddressesForSimulator}.
     */
    private void calculateLiveVariablesForSimulator() {
        PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
        // For every call, collect the members of the called function blocks that are live at the callee's entry
        // and are not overwritten by a passed parameter.
        for (SAVertex v : program.getGraph().getVertices()) {
            // Only call vertices matter; their outgoing edges that carry an instruction lead to a
            // callee entry.
            if (!(v.isCall())) {
                continue;
            }
            for (SAEdge e : v.getOutgoingEdges()) {
                if (!e.hasInstruction()) {
                    continue;
                }
                PlcIRInstruction uncastedInstruction = e.getInstruction();
                SAVertex functionEntry = e.getTarget();
                // Live set at the callee's entry vertex; members of the called blocks are tested
                // against it.
                PlcLvaLatticeElement lvaElement = vertexProperties.get(functionEntry);
                // params stays null only when the instruction is neither kind of call, and that
                // case is skipped before params is used.
                Vector<PlcOperand> params = null;
                Set<PlcVariable.StructuredVariable> potentialCallees = new HashSet<PlcVariable.StructuredVariable>();
                if (uncastedInstruction instanceof PlcIRInstruction.Call) {
                    PlcIRInstruction.Call plcCall = (PlcIRInstruction.Call) uncastedInstruction;
                    params = plcCall.getParams();
                    potentialCallees.add((PlcVariable.StructuredVariable) plcCall.getCallee().getVar());
                }
                else if (uncastedInstruction instanceof PlcIRInstruction.CallIndirect) {
                    PlcIRInstruction.CallIndirect plcCallIndirect = (PlcIRInstruction.CallIndirect) uncastedInstruction;
                    params = plcCallIndirect.getParams();
                    PlcOperand.Reference reference = plcCallIndirect.getCallee();
                    PlcVariable.Pointer p = reference.getRef();
                    // An indirect call may reach any block the pointer can refer to, so every
                    // structured target is considered; other kinds are reported and skipped.
                    for (PlcVariable fb : ppw.getReferences(p)) {
                        if (!(fb instanceof PlcVariable.StructuredVariable)) {
                            System.err.println("Expected a variable of type StructuredVariable. Got type " + fb.getClass() + ".");
                            continue;
                        }
                        PlcVariable.StructuredVariable castedFB = (PlcVariable.StructuredVariable) fb;
                        potentialCallees.add(castedFB);
                    }
                }
                else {
                    System.err.println(uncastedInstruction + " is not a call. Skipping this instruction.");
                    continue;
                }

                for (PlcVariable.StructuredVariable fb : potentialCallees) {
                    for (int i = 0; i < fb.getNumberOfMembers(); ++i) {
                        PlcVariable var = fb.getMemberByIndex(i);
                        // A member counts only if it is live at the callee entry; TEMP members are
                        // never kept.
                        if (var != null && lvaElement.containsRegister(var.getAddress()) && var.getStorageType() != StorageClass.TEMP) {
                            // Inputs and inouts are kept only when the call passes no argument for
                            // their index, because then the callee starts from the value left by
                            // the previous call. Example: with two params, a live INPUT at index 3
                            // is added since 3 >= 2, while a live INPUT at index 1 with a non-null
                            // param is not.
                            if (var.getStorageType() == StorageClass.INPUT || var.getStorageType() == StorageClass.INOUT) {

                                if (i >= params.size()) {
                                    if (!liveVariableAddressesForSimulator.contains(var.getAddress())) {
                                        liveVariableAddressesForSimulator.add(var.getAddress());
                                    }
                                }
                                else {
                                    PlcOperand param = params.get(i);
                                    if (param == null) {
                                        // We will need to store this because we will exit the function with the value it got.
                                        if (!liveVariableAddressesForSimulator.contains(var.getAddress())) {
                                            liveVariableAddressesForSimulator.add(var.getAddress());
                                        }
                                    }
                                }
                            }
                            else {
                               // Any other storage class, such as OUTPUT or LOCAL, is kept
                               // whenever it is live at the callee entry, since no argument is
                               // consulted for it.
                               if (!liveVariableAddressesForSimulator.contains(var.getAddress())) {
                                   liveVariableAddressesForSimulator.add(var.getAddress());
                               }
                            }
                        }
                    }
                }
            }
        }
        // Finally, all variables live at the exit of the main function are added as well.
        PlcLvaLatticeElement lvaRes = vertexProperties.get(program.getGraph().getMain().getExit());
        // Everything live at main's exit is kept as well; getRegisters hands over the backing set
        // and addAll adds its addresses here.
        liveVariableAddressesForSimulator.addAll(lvaRes.getRegisters());
    }

    /**
     * Calculates for each function the global variables used by the function or by its callees.
     */
    public Map<SAFunctionSubgraph, Set<PlcVariable>> calculateNeededGlobalVariables() {
        // Pending functions are taken from this collection and removed from it through the
        // iterator as they are resolved.
        Collection<SAFunctionSubgraph> functions = program.getGraph().getFunctions();

        Map<SAFunctionSubgraph, Set<PlcVariable>> globalsForFunction = new HashMap<>();

        // Because of the calls present in functions, we need to do the "bottom up"-strategy and
        // start with functions whose callees are all analysed and work up the call tree.
        boolean analysedAtLeastOneFunction = true;

        // Stops as soon as a pass analyses no further function.
        while (!functions.isEmpty() && analysedAtLeastOneFunction) {
            analysedAtLeastOneFunction = false;
            Iterator<SAFunctionSubgraph> it = functions.iterator();
            while (it.hasNext()) {
                SAFunctionSubgraph f = it.next();
                boolean allCalleesDone = true;
                Iterator<SAFunctionSubgraph> callees = f.getCallees().iterator();
                // A function is ready once every callee already has an entry in the map; the inner
                // loop stops at the first callee without one.
                while (callees.hasNext() && allCalleesDone) {
                    SAFunctionSubgraph callee = callees.next();
                    if (!globalsForFunction.containsKey(callee)) {
                        allCalleesDone = false;
                    }
                }
                if (allCalleesDone) {
                    Set<PlcVariable> set = new HashSet<PlcVariable>();
                    // The map is filled during the same pass, so a caller met later in the
                    // iteration is resolved in that pass. Example: with main calling A and A
                    // calling B, iteration order B, A, main resolves all three in one pass, while
                    // order main, A, B needs three passes.
                    f.getCallees().stream().map(c -> globalsForFunction.get(c)).forEach(s -> set.addAll(s));
                    analysedAtLeastOneFunction = true;

                    set.addAll(((PlcVariable.GenericIRFunctionBlock) (f.getFb())).getUsedGlobalVariables());
                    globalsForFunction.put(f, set);

                    // Removing the function marks it done and shrinks the collection the outer
                    // loop tests.
                    it.remove();
                }
            }
        }
        // Functions left here are those whose callees never all resolved, for example through
        // recursion; they conservatively get every global of the program.
        for (SAFunctionSubgraph f : functions) {
            // Something went wrong.
            System.out.println("Function " + f + " has apparently callees which are not analyzed.");
            Set<PlcVariable> set = new HashSet<PlcVariable>();
            set.addAll(wrapper.getGlobalVariables());
            globalsForFunction.put(f, set);
        }

        return globalsForFunction;
    }

    private void performFixpoint() {
        // Edges are ordered by SAGraph.EdgeComparator; the initial capacity of 1 only sizes the
        // heap.
        PriorityQueue<SAEdge> worklist = new PriorityQueue<SAEdge>(1, new SAGraph.EdgeComparator());
        // All edges start in the worklist, so each transfer runs at least once even though every
        // set starts empty.
        worklist.addAll(program.getGraph().getEdges());

        while (!worklist.isEmpty()) {
            SAEdge e = worklist.poll();

            Property entrySet = analyzeEdge(e);
            // combine unions the edge result into the source's set and returns true only if an
            // address was added. Sets only grow over a finite address set, so the loop terminates.
            // The local entrySet is the same object as the field, returned by analyzeEdge.
            if (vertexProperties.get(e.getSource()).combine(entrySet)) {

                // Add all incoming edges into the worklist
                worklist.addAll(e.getSource().getIncomingEdges());
            }
        }
    }

    /**
     * Transfer for the edge from main's exit back to main's entry, with vertex being main's exit.
     * Main's INPUT variables are removed (leaves of structured ones recursively), while OUTPUT and
     * INOUT variables and the globals used by main or its callees are added.
     */
    private void visitPlcLoopEdge() {
        PlcVariable.GenericIRFunctionBlock mainFB = (PlcVariable.GenericIRFunctionBlock) vertex.getFunction().getFb();
        for (PlcVariable var : wrapper.getVariablesByType(mainFB, StorageClass.INPUT)) {
            if (var.getStorageType() == StorageClass.INPUT) {
                if (var instanceof PlcVariable.StructuredVariable) {
                    removeStructuredVariable((PlcVariable.StructuredVariable) var);
                }
                else {
                    if (entrySet.containsRegister(var.getAddress())) {
                        entrySet.remove(var.getAddress());
                    }
                }
            }
        }
        for (PlcVariable varToAdd : wrapper.getVariablesByType(mainFB, StorageClass.OUTPUT, StorageClass.INOUT)) {
            addAddressesToEntrySet(varToAdd);
        }

        // Finally, all values that are globally live, need their addresses added
        for (PlcVariable var : globalsPerFunction.get(vertex.getFunction())) {
            addAddressesToEntrySet(var);
        }
    }

    /**
     * Transfer from a callee's exit to a return vertex, with vertex being the callee's exit. The
     * set loaded from the return vertex is moved into temp and entrySet is rebuilt, so caller
     * liveness only crosses this edge through callee inputs found in temp; the rest travels along
     * the call-to-return edge.
     */
    private void visitExitToReturnEdge() {
        assert vertex.getType() == SAVertex.VERTEX_TYPE.EXIT;

        // Copy the current entry set into temp, then start from an empty entry set.
        PlcLvaLatticeElement temp = new PlcLvaLatticeElement();
        temp.combine(entrySet);
        entrySet.clear();
        // Find the predecessor to the entry vertex (so edge#source = Call)
        Set<SAEdge> callers = vertex.getFunction().getEntry().getIncomingEdges().stream().filter(e -> e.getSource().isCall()).collect(Collectors.toSet());
        for (SAEdge callEdge : callers) {
            Vector<PlcOperand> params = null;
            PlcVariable.StructuredVariable fb = null;
            if (callEdge.getInstruction() instanceof PlcIRInstruction.Call) {
                PlcIRInstruction.Call call = (PlcIRInstruction.Call) callEdge.getInstruction();
                params = call.getParams();
                fb = (PlcVariable.StructuredVariable) call.getCallee().getVar();
            }
            else if (callEdge.getInstruction() instanceof PlcIRInstruction.CallIndirect) {
                PlcIRInstruction.CallIndirect call = (PlcIRInstruction.CallIndirect) callEdge.getInstruction();
                params = call.getParams();
                PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
                Set<PlcVariable> targets = ppw.getReferences(call.getCallee().getRef());
                for (PlcVariable v : targets) {
                    if (v instanceof PlcVariable.GenericIRFunctionBlock) {
                        PlcVariable.GenericIRFunctionBlock irfb = (PlcVariable.GenericIRFunctionBlock) v;
                        // Only a referenced block whose entry offset equals this function's id can
                        // be the callee; the first match is used, and with none this caller is
                        // skipped.
                        if (irfb.getEntryOffset() == vertex.getFunction().getId()) {
                            // Get the first one.
                            fb = irfb;
                            break;
                        }
                    }
                }
                if (fb == null) {
                    System.out.println("Could not find a possible function block.");
                    continue;
                }
            }
            else {
                throw new AssertionError("A caller may only be a Call or a CallIndirect");
            }
            for (int i = 0; i < fb.getNumberOfMembers(); ++i) {
                PlcVariable member = fb.getMemberByIndex(i);
                if (member == null) {
                    continue;
                }
                PlcOperand param = null;
                if (i < params.size()) {
                    param = params.get(i);
                }
                switch (member.getStorageType()) {
                    case INPUT:
                        // An input stays live only if its address is in temp; pointer inputs also
                        // bring in their targets, and structured inputs add all their leaves
                        // unconditionally.
                        conditionalAddAddressesToEntrySet(member, temp);
                        break;
                    case OUTPUT:
                    case INOUT:
                        if (param != null && param instanceof PlcOperand.VarRef) {
                            PlcOperand.VarRef outputWrite = (PlcOperand.VarRef) param;
                            // The variable the output is written to is treated as live.
                            addAddressesToEntrySet(outputWrite.getVar());
                        }
                        // The member's own address is added for every output and inout, whether or
                        // not an argument was bound.
                        entrySet.add(member.getAddress());
                        break;
                    case LOCAL:
                    case TEMP:
                        break;
                }
            }
        }
        // Globals used by this function or its callees are live at its exit.
        for (PlcVariable v : globalsPerFunction.get(vertex.getFunction())) {
            addAddressesToEntrySet(v);
        }
        // Anything live at the callee's entry is also treated as live at its exit, by merging in
        // the entry vertex's current set.
        entrySet.combine(vertexProperties.get(vertex.getFunction().getEntry()));
    }

    /**
     * Transfer along the call-to-return edge, which carries the caller's liveness around the call;
     * it only edits the loaded set for the members of every possible callee.
     */
    private void visitCallToReturnEdge(SAEdge e) {
        assert (e.getSource().isCall() && e.getTarget().getType() == SAVertex.VERTEX_TYPE.RETURN);
        Vector<PlcOperand> params = null;
        Set<PlcVariable.StructuredVariable> targets = new HashSet<PlcVariable.StructuredVariable>();
        // All outgoing call edges of the call vertex need to be checked.
        for (SAEdge calls : e.getSource().getOutgoingEdges()) {
            if (!calls.hasInstruction()) {
                continue;
            }
            PlcIRInstruction instr = calls.getInstruction();
            if (instr instanceof PlcIRInstruction.Call) {
                PlcIRInstruction.Call call = (PlcIRInstruction.Call) instr;
                // params is overwritten per call edge, so with several call edges the arguments of
                // the last one processed are used for all targets.
                params = call.getParams();
                targets.add((PlcVariable.StructuredVariable) call.getCallee().getVar());
            }
            else if (instr instanceof PlcIRInstruction.CallIndirect) {
                PlcIRInstruction.CallIndirect call = (PlcIRInstruction.CallIndirect) instr;
                params = call.getParams();
                PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
                // Unlike visitExitToReturnEdge, every referenced GenericIRFunctionBlock is taken
                // as a target, not only the one matching a function id.
                Set<PlcVariable> potentialTargets = ppw.getReferences(call.getCallee().getRef());
                for (PlcVariable v : potentialTargets) {
                    if (v instanceof PlcVariable.GenericIRFunctionBlock) {
                        PlcVariable.GenericIRFunctionBlock irfb = (PlcVariable.GenericIRFunctionBlock) v;
                        targets.add(irfb);
                    }
                }
            }
            else {
                throw new AssertionError();
            }
        }
        for (PlcVariable.StructuredVariable fb : targets) {
            // TONTOF blocks are skipped entirely, leaving their members' liveness unchanged on
            // this edge.
            if (fb instanceof PlcVariable.TONTOF) {
                continue;
            }
            for (int i = 0; i < fb.getNumberOfMembers(); ++i) {
                PlcVariable member = fb.getMemberByIndex(i);
                if (member == null) {
                    continue;
                }
                PlcOperand param = null;
                if (i < params.size()) {
                    param = params.get(i);
                }
                switch (member.getStorageType()) {
                    case INPUT:
                        if (param == null) {
                            // An input without a parameter keeps the value it got from the previous call.
                            addAddressesToEntrySet(member);
                        }
                        break;
                    // An INOUT with a bound argument is neither added nor removed; without one it
                    // is made live like an unbound input.
                    case INOUT:
                        if (param != null) {
                            break;
                        }
                        addAddressesToEntrySet(member);
                        break;
                    case OUTPUT:
                        // Outputs are removed, so they are not live before the call along this
                        // edge; a structured output loses every leaf address.
                        if (member instanceof PlcVariable.StructuredVariable) {
                            PlcVariable.StructuredVariable sVar = (PlcVariable.StructuredVariable) member;
                            removeStructuredVariable(sVar);
                        }
                        else {
                            entrySet.remove(member.getAddress());
                        }
                        break;
                    case LOCAL:
                    case TEMP:
                }
            }
        }
    }

    /**
     * Backward transfer function: loads the target's set into the shared entrySet, sets vertex to
     * the source, then picks the edge's case.
     */
    protected Property analyzeEdge(SAEdge edge) {
        this.entrySet.clear();
        this.entrySet.combine(vertexProperties.get(edge.getTarget()));
        vertex = edge.getSource();

        // The main loop edge and exit-to-return edges return straight after their handler, so
        // actions on those edges are not applied.
        if (edge.getSource() == program.getGraph().getMain().getExit() && edge.getTarget() == program.getGraph().getMain().getEntry()) {
            visitPlcLoopEdge();
            return entrySet;
        }

        if (edge.getSource().getType() == SAVertex.VERTEX_TYPE.EXIT &&
            edge.getTarget().getType() == SAVertex.VERTEX_TYPE.RETURN) {
            visitExitToReturnEdge();
            return entrySet;
        }

        // Call-to-return edges get their member handling and then still fall through to their own
        // actions, if any.
        if (edge.getSource().isCall() && edge.getTarget().getType() == SAVertex.VERTEX_TYPE.RETURN) {
            /* This handles the call-to-return edge */
            visitCallToReturnEdge(edge);
        }

        // Apply the edge's actions in reverse order, as this is a backward analysis.
        if (edge.hasInstruction()) {
            List<Action> actionList = program.edgeResult.getActionList(edge);
            // Example: for actions [read x, write x], the write is applied first and then the
            // read, so x ends up live before the edge.
            for (int i =  actionList.size() - 1; i >= 0; --i) {
                actionList.get(i).accept(this);
            }
        }

        return entrySet;
    }

    /**
     * Removes the address of every leaf of a structure, descending into nested structures; the
     * structure's own address is never removed.
     */
    private void removeStructuredVariable(PlcVariable.StructuredVariable fb) {
        fb.forEach( (varToRemove) -> {
            if (varToRemove instanceof PlcVariable.StructuredVariable) {
                removeStructuredVariable((PlcVariable.StructuredVariable) varToRemove);
            }
            else {
                if (entrySet.containsRegister(varToRemove.getAddress())) {
                    entrySet.remove(varToRemove.getAddress());
                }
            }
        });
    }

    /**
     * Adds the addresses of all leaves of a structure, or the variable's own address otherwise; a
     * null variable adds nothing.
     */
    private void addAddressesToEntrySet(PlcVariable var) {
        if (var == null) {
            return;
        }
        if (var instanceof PlcVariable.StructuredVariable) {
            PlcVariable.StructuredVariable s = (PlcVariable.StructuredVariable) var;
            s.forEach((varToRemove) -> {
                addAddressesToEntrySet(varToRemove);
            });
        }
        else {
            entrySet.add(var.getAddress());
        }
    }

    /**
     * Pointers first recurse into each target they may reference; then a structured variable adds
     * all its leaves without checking condition, and any other variable, pointers included, is
     * added only if its address is in condition.
     */
    private void conditionalAddAddressesToEntrySet(PlcVariable var, PlcLvaLatticeElement condition) {
        if (var == null) {
            return;
        }
        if (var instanceof PlcVariable.Pointer) {
            PlcVariable.Pointer p = (PlcVariable.Pointer) var;
            PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
            Set<PlcVariable> potentialTargets = ppw.getReferences(p);
            for (PlcVariable v : potentialTargets) {
                conditionalAddAddressesToEntrySet(v, condition);
            }
        }
        if (var instanceof PlcVariable.StructuredVariable) {
            PlcVariable.StructuredVariable s = (PlcVariable.StructuredVariable) var;
            s.forEach((varToRemove) -> {
                addAddressesToEntrySet(varToRemove);
            });
        }
        else {
            // Only add the variable if it is contained in the condition set.
            if (condition.containsRegister(var.getAddress())) {
                entrySet.add(var.getAddress());
            }
        }
    }

    @Override
    public void visit(PlcActionListBuilder.PlcVariableWrite action) {
        // Only a guaranteed write removes liveness; a write that may not happen leaves the
        // variable live, and operands without an address are ignored.
        if (action.var.hasAddress() && action.guaranteed) {
            entrySet.remove(action.var.getAddress());
        }
    }

    @Override
    public void visit(PlcActionListBuilder.PlcVariableRead action) {
        // A read makes the variable live before this action.
        if (action.var.hasAddress()) {
            entrySet.add(action.var.getAddress());
        }
    }

    /**
     * Call actions change nothing here; calls are handled by the call-to-return and exit-to-return
     * edge handlers.
     */
    @Override
    public void visit(PlcActionListBuilder.PlcCall action) {

    }

    @Override
    protected String getName() {
        return "Live Variable Analysis";
    }
}
