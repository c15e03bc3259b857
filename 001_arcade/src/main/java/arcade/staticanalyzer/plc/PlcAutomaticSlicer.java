package arcade.staticanalyzer.plc;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionInspector;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.analyses.actionlist.Action;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.RdaLatticeElement;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.util.SourceDescriptor;
import arcade.util.SourcePosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PlcAutomaticSlicer extends Analysis {

    public enum SliceDirection{
        FORWARD,
        BACKWARD
    }

    static Logger logger = Logger.getLogger(PlcAutomaticSlicer.class.getName());
    boolean unmodified;
    //default slicing direction, it may be adjusted by the constructors
    SliceDirection direction = SliceDirection.BACKWARD;

    private Map<SAVertex, Set<SAVertex>> reverseRDAMap = null;
    private Map<SAVertex, Set<SAVertex>> reverseCDMap = null;
    private Map<SourcePosition, Set<SAVertex>> sourcePositionToVertexMap;
    private Set<PlcVariable> relevantVariables = new HashSet<>();
    /**
     * Maps each removed instruction to the kept instruction that control continues at instead. The
     * value is null if no target was found.
     */
    HashMap<PlcIRInstruction, PlcIRInstruction> replacedInstructionAfterSlicing = new HashMap<>();


    /**
     * Holds the start vertices and grows into the full set of vertices kept by the slice.
     */
    public final Set<SAVertex> relevantVertices = new HashSet<>();
    public Set<SAVertex> sliceableVertices = new HashSet<>();
    private Set<SAVertex> unreachableVertices = new HashSet<>();

    /**
     * Slice Constructor where the SliceDirection is chosen by the caller
     * @param program the PlcStaticAnalyzedProgram
     * @param d SliceDirection to be chosen for this slice
     * @param unreachableVertices vertices which are excluded from this slice
     */
    public PlcAutomaticSlicer(PlcStaticAnalyzedProgram program, SliceDirection d, Set<SAVertex> unreachableVertices) {
        super(program);
        initSourcePositionToVertexMap();
        if (unreachableVertices != null) {
            this.unreachableVertices = unreachableVertices;
        }
        direction = d;

        Set<PlcVariable> relevantVariables;
        if (d == SliceDirection.BACKWARD) {
            relevantVariables = ((PlcProgramWrapper) program.program).getMainPouVariablesByType(StorageClass.INOUT, StorageClass.OUTPUT);
        }else{
            relevantVariables = ((PlcProgramWrapper) program.program).getMainPouVariablesByType(StorageClass.INOUT, StorageClass.INPUT);
        }

        Set<Integer> varAddresses = new HashSet<Integer>();
        for(PlcVariable v : relevantVariables)
        {
            varAddresses.add(v.getAddress());
        }
        relevantVertices.addAll(initialVertices(varAddresses, program.getGraph().getMain()));
    }

    /**
     * Slice Constructor
     * @param program the PlcStaticAnalyzedProgram
     * @param relevantVariables The slice is setup from these variables, the SlizeDirection is chosen from it
     * @param entrypoint name of the function the variables are searched in, all functions if null
     * @param unreachableVertices vertices which are excluded from this slice
     */
    public PlcAutomaticSlicer(PlcStaticAnalyzedProgram program, Set<Integer> relevantVariables, String entrypoint, Set<SAVertex> unreachableVertices) {
        super(program);
        initSourcePositionToVertexMap();
        if (unreachableVertices != null) {
            this.unreachableVertices = unreachableVertices;
        }
        direction = inferDirectionFromVariables(relevantVariables);

        //search for function in which vars occur
        List<SAFunctionSubgraph> fus = new ArrayList<SAFunctionSubgraph>();
        if(entrypoint != null) {
            for (SAFunctionSubgraph fu : program.getGraph().getFunctions()) {
                // entrypoint is matched against the function's toString().
                if (fu.toString().compareTo(entrypoint)==0) {
                    fus.add(fu);
                }
            }
        }else {
            fus.addAll(program.getGraph().getFunctions());
        }

        // The first function whose visible, global and INOUT/INPUT variables cover all requested
        // addresses is used, and the search stops there.
        for(SAFunctionSubgraph f: fus) {
            assert(program.functionResult.getFunctionSummary(f)!=null): "Slicer Error: No FunctionSummary available. RDA was probably not run before initializing the slicer." ;

            Set<PlcVariable> fVars = program.functionResult.getFunctionSummary(f).getVisibleGen(f.getId());
            fVars.addAll(program.functionResult.getFunctionSummary(f).globalsForFunction);
            fVars.addAll(((PlcProgramWrapper) program.program).getVariablesByType(f.getFb(), StorageClass.INOUT, StorageClass.INPUT));
            Set<Integer> fVarAdresses = new HashSet<Integer>();

            for(PlcVariable var : fVars) {
                fVarAdresses.add(var.getAddress());
            }

            if (fVarAdresses.containsAll(relevantVariables)) {
                relevantVertices.addAll(initialVertices(relevantVariables, f));
                break;
            }
        }
        // Falls back to main when no function matched or the matched function gave no start
        // vertices.
        if (relevantVertices.isEmpty()) {
            relevantVertices.addAll(initialVertices(relevantVariables, program.getGraph().getMain()));
        }
    }
    /**
     * Slice Constructor in which the SourcePositions are given
     * @param program the PlcStaticAnalyzedProgram
     * @param instructionLines the SourcePositions (line numbers) the slice is setup from
     * @param sourceDescription descriptor of the files for which the positions are relevant
     * @param d SliceDirection to be chosen for this slice
     * @param unreachableVertices vertices which are excluded from this slice
     */
    public PlcAutomaticSlicer(PlcStaticAnalyzedProgram program, HashSet<Integer> instructionLines,
                                SourceDescriptor sourceDescription, SliceDirection d,
                                Set<SAVertex> unreachableVertices) {
        super(program);
        initSourcePositionToVertexMap();
        if (unreachableVertices != null) {
            this.unreachableVertices = unreachableVertices;
        }
        direction = d;

        //get initial vertices with instruction line number of slice pos
        //every pos can be associated to multiple vertices, e.g. in loops, return vertices
        for(int iLine : instructionLines) {
            Set<SAVertex> vertices = getVerticesWithInstructionLine(iLine, sourceDescription);
            for(SAVertex vertex : vertices) {
                relevantVertices.add(vertex);
            }
        }
    }

    /**
     * Slice Constructor with variables combined with source positions
     * Currently, this constructor only supports backward slicing
     * @param program the PlcStaticAnalyzedProgram
     * @param instructionLines source positions the slice is setup from
     * @param relevantVariables variables used in the source positions
     * @param sourceDescription descriptor of the files for which the positions are relevant
     * @param unreachableVertices vertices which are excluded from this slice
     */
    public PlcAutomaticSlicer(PlcStaticAnalyzedProgram program, HashSet<Integer> instructionLines, HashSet<Integer> relevantVariables,
                                 SourceDescriptor sourceDescription, Set<SAVertex> unreachableVertices) {
        super(program);
        initSourcePositionToVertexMap();
        direction = SliceDirection.BACKWARD;
        if (unreachableVertices != null) {
            this.unreachableVertices = unreachableVertices;
        }

        for(int iLine : instructionLines) {
            Set<SAVertex> vertices = getVerticesWithInstructionLine(iLine, sourceDescription);

            for(SAVertex vertex : vertices) {
                relevantVertices.add(vertex);
                // A call on a selected line also keeps its return vertex, so the callee's effects
                // are sliced from the return.
                if (vertex.isCall())
                    relevantVertices.add(vertex.getReturnVertex());
            }

        }

        //search for function in which vars occur
        for(SAFunctionSubgraph f : program.getGraph().getFunctions()) {
            assert(program.functionResult.getFunctionSummary(f)!=null): "Slicer Error: No FunctionSummary available. RDA was probably not run before initializing the slicer." ;
            Set<PlcVariable> fVars = program.functionResult.getFunctionSummary(f).getVisibleGen(f.getId());
            fVars.addAll(program.functionResult.getFunctionSummary(f).globalsForFunction);
            fVars.addAll(((PlcProgramWrapper) program.program).getVariablesByType(f.getFb(), StorageClass.INOUT, StorageClass.INPUT));
            Set<Integer> fVarAdresses = new HashSet<Integer>();

            for(PlcVariable var : fVars) {
                fVarAdresses.add(var.getAddress());
            }

            if (fVarAdresses.containsAll(relevantVariables)) {
                relevantVertices.addAll(initialVertices(relevantVariables, f));
                break;
            }
        }

        // Falls back to main when neither the given lines nor a matching function gave any start
        // vertices.
        if (relevantVertices.isEmpty()) {
            relevantVertices.addAll(initialVertices(relevantVariables, program.getGraph().getMain()));
        }
    }

    /**
     * Calculates initial vertices for a slice
     * @param vars the variables the slyce is set up from
     * @param function function which should be sliced
     * @return list of slice initial vertices
     */
    private Set<SAVertex> initialVertices(Set<Integer> vars, SAFunctionSubgraph function) {
        if (direction == SliceDirection.FORWARD) {
            return initialVerticesForward(vars,function);
        }
        Set<SAVertex> out = new HashSet<>();
        PlcVariable[] addressToVarMap = ((PlcProgramWrapper)program.program).addressToVariableMap;
        // Backward start vertices are the definitions of each address that reach the function
        // exit. Definitions on edges of other functions are skipped, because getEdgeById gives no
        // edge for them here.
        RdaLatticeElement rdaRes = program.vertexResult.getRdaResult(function.getExit());
        for (int address : vars) {
            Set<PlcVariable> ins = ((PlcProgramWrapper)program.program).getVariablesByType(function.getFb(), StorageClass.INOUT, StorageClass.INPUT);
            PlcVariable var = addressToVarMap[address];
            // Addresses without a variable in the address map are skipped.
            if(var == null) {
                continue;
            }
            ins.contains(var);
            RdaLatticeElement.RegisterWithDefinitions defs = rdaRes.getRegisterWithDefinitions(address);
            for (int edgeId : defs.getDefinitions())
            {
                SAEdge e = function.getEdgeById(edgeId);
                if (e != null)
                {
                    out.add(e.getTarget());
                }
            }
        }
        return out;
    }

    /**
     * performing the actual slicing algorithm
     */
    @Override
    public void perform(){
        // Every vertex starts as removable. Vertices found relevant are taken out after all jobs
        // finish.
        sliceableVertices.addAll( program.getGraph().getVertices() );

        Set<Integer> processedFunctions = new HashSet<>();
        HashMap<SAFunctionSubgraph, Set<SAVertex>> relevantFunctionsWithVertices = new HashMap<>();
        for (SAVertex v : relevantVertices) {
            if(!(relevantFunctionsWithVertices.containsKey(v.getFunction()))){
                relevantFunctionsWithVertices.put(v.getFunction(),new HashSet<>());
                relevantFunctionsWithVertices.get(v.getFunction()).add(v);
            }else{
                relevantFunctionsWithVertices.get(v.getFunction()).add(v);
            }
        }
        Deque<SliceJob> jobsTodo = new LinkedList<>();
        //initialize additional slice jobs for every other relevant function
        for (SAFunctionSubgraph f : relevantFunctionsWithVertices.keySet()) {
            jobsTodo.add(new SliceJob(f, relevantFunctionsWithVertices.get(f)));
        }
        //aggregate functions which contain vertices which are needed for slicing
        while (!jobsTodo.isEmpty()) {
            // Jobs found while slicing a function are appended, so every function reached through
            // calls, globals or parameters is sliced before perform continues.
            jobsTodo.addAll(sliceFunction(jobsTodo.poll(), processedFunctions));
        }
        // A relevant vertex that is also unreachable stays in sliceableVertices.
        for(SAVertex v: relevantVertices) {
            //Maintain unreachable code
            if(unreachableVertices.contains(v)){
                continue;
            }
            //remove sliceable vertices
            sliceableVertices.remove(v);
        }
        for(SAFunctionSubgraph f: program.getGraph().getFunctions()) {
            //if function in whole does not get sliced, keep it whole
            if(sliceableVertices.contains(f.getEntry())) {
                continue;
            }

            //For every edge with an instruction, check, if it got sliced out, if so, build GoTo Pair (old instr, target instrs starting the slice)
            for(SAEdge e: f.getEdges()){

                // Only edges that carry an instruction and lead to a removed vertex need a
                // replacement target.
                if(!e.hasInstruction() || !(sliceableVertices.contains(e.getTarget()))) {
                    continue;
                }

                PlcIRInstruction ins = e.getInstruction();
                PlcIRInstruction insTarget = null;

                //find postDom of the source Vertex of the sliceable Edge
                SAVertex postDom = program.vertexResult.getPostDominatorFor(e.getSource());

                //special case: Branch Unless without execution of intermediary statements, the else case is the only alternative
                if(ins instanceof PlcIRInstruction.BranchUnless){
                    SAVertex pred = e.getSource();
                    for(SAEdge altEdge: pred.getOutgoingEdges()){
                        if (altEdge.equals(e)) continue;
                        SAVertex alternative = altEdge.getTarget();
                        if(sliceableVertices.contains(alternative)) break;
                        for(SAEdge e2 : alternative.getOutgoingEdges()){
                            if(e2.hasInstruction()){
                                insTarget = e2.getInstruction();
                                break;
                            }
                        }
                        break;
                    }
                }

                //if target instruction found, break from loop, else goback 1 step until it is found
                while( insTarget == null && postDom != null ) {
                    //If one of the incoming edges of postDom is not sliced, select the instruction of it as target instruction
                    for (SAEdge e2 : postDom.getIncomingEdges()) {
                        if (e2.hasInstruction() && !(e2.getInstruction().equals(ins))) {
                            insTarget = e2.getInstruction();
                            break;
                        }
                    }
                    //special case, postDom is for example a while schleif -> all possible targets are not sliced
                    //Goto edge must be replaced with a new one which is not "false"
                    if (postDom.getOutgoingEdges().size() > 1) {
                        PlcIRInstruction branch = null;
                        for (SAEdge out : postDom.getOutgoingEdges()) {
                            //search first and only branch even if sliceable
                            if (out.hasInstruction() && branch == null) {
                                branch = out.getInstruction();
                                continue;
                                //both call somewhere both not sliced, simply take branch of first one
                            } else if (out.hasInstruction() && out.getInstruction().equals(branch)) {
                                insTarget = out.getInstruction();
                                break;
                            }
                        }
                    }
                    postDom = program.vertexResult.getPostDominatorFor(postDom);
                }
                if (insTarget == null) System.out.println("Slicer: no target instruction found for goto replacement");
                replacedInstructionAfterSlicing.put(ins,insTarget);
            }
        }
        //replace every value in map with its target value if that target value is also replaced -> Target should be an instruction which is not sliced
        for(PlcIRInstruction ins: replacedInstructionAfterSlicing.keySet()) {
            boolean unslicedPostdominatorFound = false;
            PlcIRInstruction temp = ins;
            while (!unslicedPostdominatorFound){
                PlcIRInstruction post = replacedInstructionAfterSlicing.get(temp);
                temp = post;
                if(!replacedInstructionAfterSlicing.containsKey(temp)){
                    unslicedPostdominatorFound = true;
                }
            }
            replacedInstructionAfterSlicing.put(ins,temp);
        }

        //print results
        System.out.println("");
        for(PlcIRInstruction ins: replacedInstructionAfterSlicing.keySet()){
            PlcIRInstruction targetIns = replacedInstructionAfterSlicing.get(ins);
            System.out.print( ins.getSourcePosition().getLine() + " -> " + (targetIns == null ? "null" : targetIns.getSourcePosition().getLine()) + "\n" );
        }
        program.slicingResult.setInstructionReplacementMap(replacedInstructionAfterSlicing);
        program.slicingResult.setSliceableVertices(sliceableVertices);
   }

    /**
     * Aggregates relevant vertices for function
     * @param job SliceJob for selected function which contains relevant vertices
     * @param processedFunctions processed functions which will be ignored
     * @return List of new SliceJobs to be processed
     */
    private Set<SliceJob> sliceFunction(SliceJob job, Set<Integer> processedFunctions) {
        // Entry and exit of every sliced function are kept. perform relies on a kept entry to
        // decide whether a function's edges need goto replacements.
        processedFunctions.add(job.getFunction().getId());
        relevantVertices.add(job.getFunction().getEntry());
        relevantVertices.add(job.getFunction().getExit());
        Set<SliceJob> out = new HashSet<>();
        Set<SAFunctionSubgraph> calledFunctions = new HashSet<>();
        Deque<SAVertex> verticesTodo = new LinkedList<>();
        verticesTodo.addAll(job.getVertices());
        // all variables relevant within this set of vertices which are passed in the job
        Set<PlcVariable> usedVars = new HashSet<>();
        // store the write as parameter variables of functions in this set, as they should not be
        // considered for these functions
        HashMap<SAFunctionSubgraph, Set<PlcVariable>> overWrittenVars = new HashMap<>();
        SAFunctionSubgraph currentFunc = job.getFunction();

        while (!verticesTodo.isEmpty()) {
            SAVertex v = verticesTodo.poll();

            if(unreachableVertices.contains(v)) {
                continue;
            }
            relevantVertices.add(v);

            //find use/modify Variables with instructionInspector
            PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(program);
            // In backward slicing the call indicator is the return vertex, and in forward slicing
            // it is the call vertex. Both lead to the call vertex and its interprocedural edge.
            if (vertexIsFunctionCallIndicator(v)) {
                //If variables are used in the calling function just prior to calling the function, they are checked for the function call
                SAEdge callEdge = null;
                // If several outgoing edges are interprocedural, the last one is used.
                for(SAEdge e : getCallOfFunctionCallIndicator(v).getOutgoingEdges()){
                    if(!e.isIntraprocedural()){
                        callEdge = e;
                    }
                }
                assert(callEdge != null) : "Call vertex without an outgoing edge with a call instruction found!";
                PlcIRInstruction vInstruction = callEdge.getInstruction();
                vInstruction.accept(instructionInspector);
                for (PlcVariable var : getRelevantVariablesFromInspector(instructionInspector)) {
                    usedVars.add(var);
                    //for timer instances (TON, TOF, TP) also follow the flow dependencies within the function
                    String typeName = var.getParent().asVariable().getType().getTypeName();
                    if(typeName.compareTo("TON") == 0
                            || typeName.compareTo("TOF") == 0
                            || typeName.compareTo("TP") == 0)
                        for (SAVertex succ : getFlowDependencyVertices(v)) {
                            if (!relevantVertices.contains(succ) && currentFunc.getVertices().contains(succ) && !unreachableVertices.contains(succ)) {
                                verticesTodo.add(succ);
                            }
                        }
                }

                // this instruction represents a function call, follow the function with the
                // directly relevant variables
                SAFunctionSubgraph call = callEdge.getTarget().getFunction();
                calledFunctions.add(call);
                // check if writes got already overwritten in this path of the slice
                if (!overWrittenVars.containsKey(call)) {
                    overWrittenVars.put(call, instructionInspector.getAllWriteAsParamVars());
                } else {
                    Set<PlcVariable> newSet = new HashSet<>(); //to clear old set
                    newSet.addAll(instructionInspector.getAllWriteAsParamVars());
                    newSet.retainAll(overWrittenVars.get(call));
                    overWrittenVars.put(call, newSet);
                }
                // Call indicators skip the action-list collection below. Their variables come from
                // the call instruction instead.
                continue;
            } else {
                //Add all control Dependencies which are not yet sliced
                for (SAVertex succ : getControlDependencyVertices(v)) {
                    // Control dependencies are followed across functions, unlike flow
                    // dependencies.
                    if (!relevantVertices.contains(succ) && !unreachableVertices.contains(succ)) {
                        verticesTodo.add(succ);
                    }
                }
                //Add all Flow Dependencies which are not yet sliced
                for (SAVertex succ : getFlowDependencyVertices(v)) {
                    if (unreachableVertices.contains(succ)) {
                        continue;
                    }
                    if (!relevantVertices.contains(succ) && currentFunc.getVertices().contains(succ)) {
                        verticesTodo.add(succ);
                    }
                    //if the successor is not in the same function, we encountered an argument from the function
                    if (!relevantVertices.contains(succ) && !currentFunc.getVertices().contains(succ)) {
                        for (SAEdge e : v.getIncomingEdges()) {
                            if (!e.hasInstruction()) {
                                continue;
                            }
                            PlcIRInstruction vInstruction = e.getInstruction();
                            vInstruction.accept(instructionInspector);
                            for (PlcVariable var : getRelevantVariablesFromInspector(instructionInspector)) {
                                if (var.getStorageType() == StorageClass.GLOBAL) {
                                    HashSet<SAVertex> succs = new HashSet<>();
                                    succs.add(succ);
                                    out.add(new SliceJob(succ.getFunction(), succs));
                                } else if (variableRequiresToFollowFunctionCall(var)
                                        && (!processedFunctions.contains(succ.getFunction().getId())
                                            || functionHasState(job.getFunction()))) {
                                    HashSet<SAVertex> succs = new HashSet<>();
                                    succs.add(succ);
                                    out.add(new SliceJob(succ.getFunction(), succs));
                                }
                            }
                        }
                    }
                }
            }

            //find use/modify Variables with RDActionLists
            if (v.getType() == SAVertex.VERTEX_TYPE.REGULAR) {
                for (SAEdge e : v.getIncomingEdges()) {
                    for (Action a : program.edgeResult.getActionList(e)) {
                        if (direction == SliceDirection.BACKWARD
                                && a instanceof PlcActionListBuilder.PlcVariableRead
                                ) {
                            usedVars.add(((PlcActionListBuilder.PlcVariableRead) a).var);
                        }else if (direction == SliceDirection.FORWARD
                                && a instanceof PlcActionListBuilder.PlcVariableWrite) {
                            usedVars.add(((PlcActionListBuilder.PlcVariableWrite) a).var);
                        }
                    }
                }
            }else{
                System.out.println(v.toString());
            }
        }


        // Only parameters (INPUT/INOUT backward, OUTPUT/INOUT forward) are recorded.
        // getRelevantInputVariableNames reports them.
        for (PlcVariable uvar : usedVars) {
            if(variableIsRelevant(uvar)) {
                relevantVariables.add(uvar);
            }
        }

        // Each callee is sliced from the used variables that were not overwritten at its calls,
        // narrowed to those the callee can affect. overWrittenVars has an entry for every callee
        // here, because it is filled wherever calledFunctions is.
        for (SAFunctionSubgraph f : calledFunctions) {
            Set<PlcVariable> temp = new HashSet<>();
            temp.addAll(usedVars);
            temp.removeAll(overWrittenVars.get(f));
            retainVariablesRelevantForFunctionCall(temp, job.getFunction(), f);
            Set<Integer> tempInts = new HashSet<>();
            for(PlcVariable v : temp) {
                tempInts.add(v.getAddress());
            }
            Set<SAVertex> initVertices = initialVertices(tempInts, f);
            out.add(new SliceJob(f, initVertices));
        }
        return out;
    }

    /**
     * a function together with the starting vertices for slicing it
     */
    private class SliceJob{
        private SAFunctionSubgraph function;
        private Set<SAVertex> vertices;

        public SliceJob(SAFunctionSubgraph function, Set<SAVertex> vertices) {
            this.function = function;
            this.vertices = vertices;
        }
        public SAFunctionSubgraph getFunction(){
            return this.function;
        }
        public Set<SAVertex> getVertices(){return this.vertices;}
    }
    public HashMap<PlcIRInstruction,PlcIRInstruction> getInstructionReplacementMap(){
        return replacedInstructionAfterSlicing;
    }
    public boolean addRelevantVertices() {
        unmodified = true;
        return unmodified;
    }
    public void postDependencyFollow(){
    }

    /**
     * Get vertices with a specified source position
     * @param instructionLine number of source line
     * @param identifier descriptor of the source file
     * @return vertexset with all vertices on a sourceposition
     */
    public Set<SAVertex> getVerticesWithInstructionLine(int instructionLine, SourceDescriptor identifier) {
        Set<SAVertex> res = new HashSet<SAVertex>();
        for(SourcePosition sp: sourcePositionToVertexMap.keySet()){
            int startLine = sp.getLine();
            int endLine = sp.getEndLine();
            // Line ranges are inclusive. A position spanning lines 10 to 12 matches 10, 11 and 12.
            if(startLine <= instructionLine && instructionLine <= endLine){
                res.addAll(sourcePositionToVertexMap.get(sp));
            }
        }

        //search for vertices in slice that have pos associated that are from another file
        Set<SAVertex> toBeRemoved = new HashSet<SAVertex>();
        for(SAVertex vertex: res) {
            for(SAEdge e : vertex.getIncomingEdges()) {
                if(e.hasInstruction()) {
                    SourceDescriptor description = e.getInstruction().getSourcePosition().getSourceDescriptor();
                    SourcePosition s = PlcSourcePosition.internalSourcePosition;
                    SourceDescriptor internal = s.getSourceDescriptor();
                    // Vertices are dropped when an incoming instruction comes from a source other
                    // than the requested one or the internal descriptor. Descriptors are compared
                    // by hash code.
                    if (description.hashCode() != identifier.hashCode() && description.hashCode() != internal.hashCode()) {
                        toBeRemoved.add(vertex);
                    }

                }
            }
        }
        for(SAVertex vertex : toBeRemoved){
            res.remove(vertex);
        }
        return res;
    }


    public Set<SAVertex> getSliceableVertices() {
        return sliceableVertices;
    }

    public List<SourcePosition> getSlicedLines() {
        List<SourcePosition> slicedLines = new ArrayList<>();

        for(PlcIRInstruction instr : replacedInstructionAfterSlicing.keySet()) {
            int startLine = instr.getSourcePosition().getLine();
            int endLine = instr.getSourcePosition().getEndLine();

            //Create a SourcePosition for the current instruction that is a simple line range (without column indexes set, ...)
            slicedLines.add(new SourcePosition(new SourceDescriptor.UnspecifiedSourceDescriptor(), startLine, 0, endLine, 0));

            // For a removed BranchUnless the lines of its end, intermediate and control statements
            // are reported too.
            if (instr instanceof PlcIRInstruction.BranchUnless){
                PlcIRInstruction.BranchUnless branchInstr = (PlcIRInstruction.BranchUnless)instr;

                if (branchInstr.getEndStatementSourcePosition() != null){
                    startLine = branchInstr.getEndStatementSourcePosition().getLine();
                    endLine = branchInstr.getEndStatementSourcePosition().getEndLine();
                    slicedLines.add(new SourcePosition(new SourceDescriptor.UnspecifiedSourceDescriptor(), startLine, 0, endLine, 0));
                }

                for (PlcSourcePosition intermediateStatementSP : branchInstr.getIntermediateStatementsSourcePositions()){
                    if (intermediateStatementSP != null){
                        startLine = intermediateStatementSP.getLine();
                        endLine = intermediateStatementSP.getEndLine();
                        slicedLines.add(new SourcePosition(new SourceDescriptor.UnspecifiedSourceDescriptor(), startLine, 0, endLine, 0));
                    }
                }

                if (branchInstr.getCorrespondingControlStatementSourcePosition() != null){
                    startLine = branchInstr.getCorrespondingControlStatementSourcePosition().getLine();
                    endLine = branchInstr.getCorrespondingControlStatementSourcePosition().getEndLine();
                    slicedLines.add(new SourcePosition(new SourceDescriptor.UnspecifiedSourceDescriptor(), startLine, 0, endLine, 0));
                }
            }
        }

        //Sort line numbers in ascending order
        Comparator<SourcePosition> comp = new SourcePosition.SourcePositionLineComparator();
        slicedLines.sort(comp);

        //Combine line ranges and remove obsolete entries
        List<SourcePosition> combinedLines = new ArrayList<>();
        for (int index = 0; index < slicedLines.size(); ) {
            // Each call consumes one or more sorted ranges and returns where the next combined
            // range starts.
            SourcePosition sp = slicedLines.get(index);
            index = mergeLines(sp, index, slicedLines, combinedLines);
        }

        //Return the list of line ranges to be commented out
        return combinedLines;
    }

    /**
     * Joins consecutive line ranges in the sorted list, starting at index, into one entry and
     * returns the index of the first range not joined. Example: 3-3, 4-5, 6-6, 9-9 gives 3-6
     * (returns 3), then 9-9 (returns 4). A range is joined only if it starts exactly on the line
     * after the previous end, so duplicate or overlapping ranges start a new entry.
     */
    private int mergeLines(SourcePosition sp, int index, List<SourcePosition> slicedLines, List<SourcePosition> combinedLines) {
        if (index + 1 >= slicedLines.size()) {
            //End of slicedLines is reached.
            combinedLines.add(sp);
            return index + 1;
        }

        for (int index2 = index + 1; index2 < slicedLines.size(); index2++) {
            if (slicedLines.get(index2).getLine() != slicedLines.get(index).getEndLine() + 1) {
                //Line ranges that are not continuous are not combined -> Close previous line and reset line counters
                SourcePosition endSp = slicedLines.get(index);
                combinedLines.add(new SourcePosition(sp.getSourceDescriptor(), sp.getLine(), 0, endSp.getEndLine(), 0));
                return index2;
            }
            // index tracks the last range joined so far, while sp keeps the start of the combined
            // range.
            index++;
        }

        SourcePosition endSp = slicedLines.get(slicedLines.size() - 1);
        combinedLines.add(new SourcePosition(sp.getSourceDescriptor(), sp.getLine(), 0, endSp.getEndLine(), 0));
        return slicedLines.size();
    }

    public void initSourcePositionToVertexMap() {
        sourcePositionToVertexMap = new HashMap<>();
        for(SAVertex v : program.getGraph().getVertices()) {
            for(SAEdge e: v.getIncomingEdges()) {
                if (e.hasInstruction()) {
                    PlcIRInstruction i = e.getInstruction();
                    // Instructions on edges leaving a call vertex map their position to the return
                    // vertex only. put replaces any set already stored for that position.
                    if (e.getSource().isCall()) {
                        Set<SAVertex> returnOfCall = new HashSet<SAVertex>();
                        returnOfCall.add(e.getSource().getReturnVertex());
                        sourcePositionToVertexMap.put(i.getSourcePosition(), returnOfCall);
                    } else {
                        Set<PlcSourcePosition> sourcePositions = new HashSet<>();
                        sourcePositions.add(i.getSourcePosition());
                        // A BranchUnless also registers its end, intermediate and control
                        // statement positions, so selecting any of those lines finds the branch
                        // vertex.
                        if (i instanceof PlcIRInstruction.BranchUnless) {
                            //Add all possible source positions for a corresponding "if" statement to a set
                            if (((PlcIRInstruction.BranchUnless)i).getEndStatementSourcePosition() != null) {
                                sourcePositions.add(((PlcIRInstruction.BranchUnless)i).getEndStatementSourcePosition());
                            }
                            for (PlcSourcePosition sp : ((PlcIRInstruction.BranchUnless)i).getIntermediateStatementsSourcePositions()) {
                                if (sp != null) {
                                    sourcePositions.add(sp);
                                }
                            }
                            if (((PlcIRInstruction.BranchUnless)i).getCorrespondingControlStatementSourcePosition() != null) {
                                sourcePositions.add(((PlcIRInstruction.BranchUnless)i).getCorrespondingControlStatementSourcePosition());
                            }
                        }
                        //Register all source positions related to an instruction matching the instruction's vertex in the map
                        for (SourcePosition sp : sourcePositions) {
                            if (sourcePositionToVertexMap.containsKey(sp)) {
                                Set<SAVertex> verticesAti = sourcePositionToVertexMap.get(sp);
                                verticesAti.add(v);
                                //Adds the vertex to the existing set for this source position
                            } else {
                                Set<SAVertex> verticesAti = new HashSet<>();
                                verticesAti.add(v);
                                sourcePositionToVertexMap.put(sp, verticesAti);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A function has state when its block has LOCAL variables or it uses globals.
     */
    public boolean functionHasState(SAFunctionSubgraph f) {
        ArrayList<PlcVariable> stateVars = new ArrayList<>();
        stateVars.addAll(((PlcProgramWrapper) program.program).getVariablesByType(f.getFb(), StorageClass.LOCAL));
        stateVars.addAll(program.functionResult.getFunctionSummary(f).globalsForFunction);
        if(stateVars.isEmpty()) {
            return false;
        }
        return true;
    }
    public List<String> getRelevantInputVariableNames(){
        List<String> names = new ArrayList<>();
        for(PlcVariable var: relevantVariables){
            names.add(var.getIdentifierName());
        }
        return names;
    }

    /**
     * Inverts flow dependencies so forward slicing can follow dependents. It is built once, and
     * every vertex has an entry, so get never returns null for a graph vertex.
     */
    private Map<SAVertex, Set<SAVertex>> reverseRDAMap() {

        if (this.reverseRDAMap == null) {
            HashMap<SAVertex, Set<SAVertex>> reverseMap = new HashMap<>();

            //initialize the Map
            for (SAVertex v : program.getGraph().getVertices()) {
                reverseMap.put(v, new HashSet<>());
            }
            for (SAVertex v : program.getGraph().getVertices()) {
                //Reverse map for pdg dependencies
                Set<SAVertex> targets = program.vertexResult.getPdgFlowDepenendencies(v);
                for (SAVertex target : targets) {
                    reverseMap.get(target).add(v);
                }
            }
            this.reverseRDAMap = reverseMap;
        }
        return this.reverseRDAMap;
    }

    /**
     * Inverts control dependencies for forward slicing and caches the result.
     */
    private Map<SAVertex, Set<SAVertex>> reverseControlDependenceMap() {
        if (this.reverseCDMap == null) {
            //Einen Dictonary von "Kanten" bauen.
            HashMap<SAVertex, Set<SAVertex>> reverseMap = new HashMap<>();
            for (SAVertex v : program.getGraph().getVertices()) {
                Set<SAVertex> dependencies = program.vertexResult.getPdgControlDepenendencies(v);
                for (SAVertex d : dependencies) {
                    if (reverseMap.containsKey(d)) {
                        reverseMap.get(d).add(v);
                    } else {
                        Set<SAVertex> newList = new HashSet<SAVertex>();
                        newList.add(v);
                        reverseMap.put(d, newList);
                    }
                }
            }
            //Add vertices without dependents to the map
            for (SAVertex v : program.getGraph().getVertices()) {
                if (!(reverseMap.containsKey(v))) {
                    Set<SAVertex> newList = new HashSet<SAVertex>();
                    reverseMap.put(v, newList);
                }
            }
            //Add function entries to the map
            for (SAFunctionSubgraph fu : program.getGraph().getFunctions()) {
                Set<SAVertex> newList = new HashSet<SAVertex>();
                reverseMap.put(fu.getEntry(), newList);
            }
            this.reverseCDMap = reverseMap;
        }
        return this.reverseCDMap;
    }

    // direction sensible methods

    private boolean variableIsRelevant(PlcVariable uvar) {
        // variables used in the calling functions which are not written should not be included
        if (direction == SliceDirection.BACKWARD) {
            if (!(uvar.getStorageType() == StorageClass.INPUT || uvar.getStorageType() == StorageClass.INOUT)) {
                return false;
            }
            return true;
        } else {
            if (!(uvar.getStorageType() == StorageClass.OUTPUT || uvar.getStorageType() == StorageClass.INOUT)) {
                return false;
            }
            return true;
        }
    }


    private Set<SAVertex> getControlDependencyVertices(SAVertex v){
        if (direction == SliceDirection.BACKWARD) {
            return program.vertexResult.getPdgControlDepenendencies(v);
        }else{
            return this.reverseControlDependenceMap().get(v);
        }
    }

    private Set<SAVertex> getFlowDependencyVertices(SAVertex v){
        if (direction == SliceDirection.BACKWARD) {
            return program.vertexResult.getPdgFlowDepenendencies(v);
        }else{
            return this.reverseRDAMap().get(v);
        }
    }

    private boolean vertexIsFunctionCallIndicator(SAVertex v){
        if (direction == SliceDirection.BACKWARD) {
            if (v.getType() == SAVertex.VERTEX_TYPE.RETURN) {
                return true;
            } else {
                return false;
            }
        }else{
            return v.isCall();
        }
    }

    /**
     * Returns null for vertices that are not call indicators. It is only used after
     * vertexIsFunctionCallIndicator returned true.
     */
    private SAVertex getCallOfFunctionCallIndicator(SAVertex v){
        if (direction == SliceDirection.BACKWARD) {
            if (v.getType() == SAVertex.VERTEX_TYPE.RETURN) {
                return v.getCallVertex();
            }
        }else{
            if (v.isCall()) {
                return v;
            }
        }
        return null;
    }

    private Set<PlcVariable> getRelevantVariablesFromInspector(PlcIRInstructionInspector inspector){
        if (direction == SliceDirection.BACKWARD) {
           return inspector.getReadVars();
        }else {
            return inspector.getWriteVars();
        }
    }


    private boolean variableRequiresToFollowFunctionCall(PlcVariable var){
        if (direction == SliceDirection.BACKWARD) {
            //if a variable (param) is passed into a function which is written or inout then put the call instruction to the job
            if(var.getStorageType() == StorageClass.INPUT
                    || var.getStorageType() == StorageClass.INOUT) {
                return true;
            }
            return false;
        }else {
            if(var.getStorageType() == StorageClass.OUTPUT
                    || var.getStorageType() == StorageClass.INOUT) {
                return true;
            }
            return false;
        }
    }

    /**
     * Backward keeps only variables the callee generates and the caller can see. Forward keeps the
     * callee's INOUT/INPUT parameters plus the globals the callee uses.
     */
    private void retainVariablesRelevantForFunctionCall(Set<PlcVariable> vs, SAFunctionSubgraph caller, SAFunctionSubgraph callee){
        if (direction == SliceDirection.BACKWARD) {
            vs.retainAll(program.functionResult.getFunctionSummary(callee).getVisibleGen(caller.getId()));
        }else{
            Set<PlcVariable> relevantGlobals = new HashSet<>();
            vs.forEach(v -> {
                relevantGlobals.add(v);
            });
            relevantGlobals.retainAll(program.functionResult.getFunctionSummary(callee).globalsForFunction);
            vs.retainAll(((PlcProgramWrapper) program.program).getVariablesByType(callee.getFb(), StorageClass.INOUT, StorageClass.INPUT));
            vs.addAll(relevantGlobals);
        }
    }

    /**
     * Forward start vertices are those whose incoming instruction reads at least one of the given
     * addresses.
     */
    private Set<SAVertex> initialVerticesForward(Set<Integer> vars, SAFunctionSubgraph function) {
        Set<SAVertex> out = new HashSet<>();
        for (SAVertex v : function.getVertices()) {
            for(SAEdge e: v.getIncomingEdges()){
                if(e.hasInstruction()) {
                    PlcIRInstruction vInstruction = e.getInstruction();
                    PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(program);
                    vInstruction.accept(instructionInspector);
                    HashSet<Integer> readVarAddresses = new HashSet<>();
                    instructionInspector.getReadVars().forEach(vr -> {readVarAddresses.add(vr.getAddress());});
                    readVarAddresses.retainAll(vars);
                    if(!(readVarAddresses.isEmpty())) {
                        out.add(v);
                    }
                }
            }
        }

        return out;
    }
    /**
     * Any given address that is an OUTPUT of some function block selects BACKWARD, even if other
     * addresses are inputs. Otherwise any INPUT selects FORWARD, and anything else defaults to
     * BACKWARD. Example: {output 5, input 7} gives BACKWARD.
     */
    private PlcAutomaticSlicer.SliceDirection inferDirectionFromVariables(Set<Integer> variables){
        Set<Integer> allInputs = new HashSet<>();
        Set<Integer> allOutputs = new HashSet<>();
        for (SAFunctionSubgraph f : program.getGraph().getFunctions()){
            ((PlcProgramWrapper) program.program).getVariablesByType(f.getFb(), StorageClass.OUTPUT).forEach(
                    v -> {allOutputs.add(v.getAddress());});
            ((PlcProgramWrapper) program.program).getVariablesByType(f.getFb(), StorageClass.INPUT).forEach(
                    v -> {allInputs.add(v.getAddress());});

        }
        allInputs.retainAll(variables);
        allOutputs.retainAll(variables);
        if(!allOutputs.isEmpty()) return SliceDirection.BACKWARD;
        else if(!allInputs.isEmpty()) return SliceDirection.FORWARD;
        else return SliceDirection.BACKWARD;
    }

    @Override
    protected String getName() {
        return "Slicer";
    }
}
