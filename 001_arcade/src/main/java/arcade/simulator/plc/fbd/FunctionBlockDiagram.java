/*
 * Holds a function block diagram as three node lists (function block calls, IO variables, constant
 * inputs) next to the connection list inherited from the generic diagram, and keeps derived state
 * in step with edits. Every connection change rebuilds the evaluation order. That order comes from
 * a backward walk from each output or in-out variable and puts upstream blocks first. Adding or
 * removing IO variables refreshes the column widths and drawing borders. generateProgram turns the
 * diagram into a function-block POU of a PlcProgram: it infers missing port types from connected
 * blocks, registers each block's template in its dotted namespace, and then hands the diagram's
 * lists to the POU. generateAdaResults maps static-analysis states back onto block ports and
 * variables for lookup by name.
 */
package arcade.simulator.plc.fbd;

import arcade.core.MessageService;
import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.datastructures.VertexResult;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.plc.PlcStaticAnalyzer;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.SourceDescriptor;
import arcade.util.model.AbstractDiagram;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Serialized by XStream under the element name "diagram". Nodes are FunctionBlockDiagramNode and
 * connections are VariableForward, each linking a named port of a source node to a named port of a
 * target node.
 */
@XStreamAlias("diagram")
public class FunctionBlockDiagram extends AbstractDiagram<FunctionBlockDiagramNode, VariableForward> {

    /**
     * Gap kept between the outermost function block calls and the left and right borders.
     */
    private static final int INNER_BORDER_OFFSET = 10;
    /**
     * Padding added to each IO variable's width when the input and output column widths are
     * computed; it also sets the floor of the left border.
     */
    public static final int OUTER_BORDER_OFFSET = 20;

    /**
     * The three node lists below split the inherited node set by subtype. addNode and removeNode
     * keep them in step, so nodes have to be added and removed through those methods.
     */
    protected List<FunctionBlockCall> functionBlockCalls = new ArrayList<FunctionBlockCall>();
    protected List<FunctionBlockDiagramIOVariable> ioVariables = new ArrayList<FunctionBlockDiagramIOVariable>();
    protected List<ConstantInput> constantInputs = new ArrayList<>();

    /**
     * Blocks in evaluation order, upstream first. calculateEvaluationOrder rebuilds this list in
     * place, so the list returned by getEvaluationOrder, or passed in through setEvaluationOrder,
     * sees later changes.
     */
    protected LinkedList<FunctionBlockCall> evaluationOrder = new LinkedList<FunctionBlockCall>();

    /**
     * Governs only generateProgram and the setter. addConnection and removeConnection recompute
     * the order whatever its value.
     */
    protected boolean calculateEvaluationOrder = true;

    private int leftBorder = OUTER_BORDER_OFFSET;
    private int rightBorder = OUTER_BORDER_OFFSET;

    /**
     * Widest INPUT and widest OUTPUT variable, each plus OUTER_BORDER_OFFSET; in-out variables
     * count toward neither.
     */
    private int inputVariablesWidth = 0;
    private int outputVariablesWidth = 0;

    /**
     * Next local id to assign. It only grows, so ids freed by removeNode are not handed out again.
     */
    protected int localIdCount = 0;

    /**
     * Null until generateAdaResults runs. Keys are either "instance.port" names or hardware
     * register names.
     */
    protected Map<String, AbstractValue> adaResults = null;

    /**
     * Case-insensitive search through IO variables, then calls, then constant inputs. The first
     * match wins, so an IO variable hides a call of the same name; returns null when nothing
     * matches.
     */
    public FunctionBlockDiagramNode findNodeByName(String name) {
        for (FunctionBlockDiagramIOVariable v : ioVariables) {
            if (v.getIdentifierName().equalsIgnoreCase(name)) {
                return v;
            }
        }

        for (FunctionBlockCall v : functionBlockCalls) {
            if (v.getIdentifierName().equalsIgnoreCase(name)) {
                return v;
            }
        }
        for (ConstantInput v : constantInputs) {
            if (v.getIdentifierName().equalsIgnoreCase(name)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public void addConnection(VariableForward e) {
        // The order depends on which blocks feed which outputs, so each added wire rebuilds it
        // from scratch.
        super.addConnection(e);
        calculateEvaluationOrder();
    }

    @Override
    public void removeConnection(VariableForward e) {
        // Removing a wire can cut a block off from every output, so the order is rebuilt here as
        // well.
        super.removeConnection(e);
        calculateEvaluationOrder();
    }

    /**
     * Replaces the list object itself; a later calculateEvaluationOrder clears and refills this
     * passed-in list.
     */
    public void setEvaluationOrder(LinkedList<FunctionBlockCall> evaluationOrder) {
        this.evaluationOrder = evaluationOrder;
    }

    public LinkedList<FunctionBlockCall> getEvaluationOrder() {
        return evaluationOrder;
    }

    protected void addFunctionBlockCall(FunctionBlockCall node) {
        functionBlockCalls.add(node);
    }

    protected void removeFunctionBlockCall(FunctionBlockCall node) {
        functionBlockCalls.remove(node);
    }

    protected void addIOVariable(FunctionBlockDiagramIOVariable ioVariable) {
        ioVariables.add(ioVariable);
        if (ioVariable.getIOType() == FunctionBlockDiagramIOVariable.IOType.INPUT) {
            // Widths only grow here; shrinking after a removal is left to
            // recomputeIOVariablesWidth.
            inputVariablesWidth = Math.max(inputVariablesWidth, ioVariable.getWidth() + OUTER_BORDER_OFFSET);
        } else if (ioVariable.getIOType() == FunctionBlockDiagramIOVariable.IOType.OUTPUT) {
            outputVariablesWidth = Math.max(outputVariablesWidth, ioVariable.getWidth() + OUTER_BORDER_OFFSET);
        }

        recomputeBorders();
    }

    protected void removeIOVariable(FunctionBlockDiagramIOVariable ioVariable) {
        ioVariables.remove(ioVariable);

        // Recomputed from scratch because a running maximum cannot be undone for one variable.
        // Example: inputs of width 40 and 60 give 80; after the 60 one is removed the width drops
        // to 60.
        recomputeIOVariablesWidth();
    }

    protected void addConstantInputVariable(ConstantInput node) {
        constantInputs.add(node);
    }

    protected void removeConstantInputVariable(ConstantInput node) {
        constantInputs.remove(node);
    }

    public List<FunctionBlockCall> getFunctionBlockCalls() {
        return Collections.unmodifiableList(functionBlockCalls);
    }

    /**
     * Read-only view of the inherited connection list.
     */
    public List<VariableForward> getVariableForwarder() {
        return Collections.unmodifiableList(transitions);
    }

    public List<FunctionBlockDiagramIOVariable> getIOVariables() {
        return Collections.unmodifiableList(ioVariables);
    }

    public List<ConstantInput> getConstantInputs() {
        return Collections.unmodifiableList(constantInputs);
    }

    /**
     * One-based position in the evaluation order; a block not in the order yields 0 because
     * indexOf returns -1.
     */
    public int getEvaluationIndex(FunctionBlockCall fbdCall) {
        return getEvaluationOrder().indexOf(fbdCall) + 1;
    }

    /**
     * For each connection whose far end is a function block call, reads that block's type for the
     * connected port; the far end is the target when inferFromTargets is set, else the source. The
     * first non-null type found is kept, and later connections with another type are ignored; if
     * none is found, defaultType is returned. Example: ports typed INT and then BOOL give INT, and
     * no block at any far end gives defaultType.
     */
    private PlcType inferType(List<VariableForward> inferFrom, boolean inferFromTargets, PlcType defaultType) {
        PlcType type = null;

        for (VariableForward varF : inferFrom) {
            FunctionBlockDiagramNode node = inferFromTargets ? varF.getTarget() : varF.getSource();

            if (node instanceof FunctionBlockCall) {
                FunctionBlockCall targetFB = (FunctionBlockCall) node;

                PlcType targetType = targetFB.getVarType(
                        inferFromTargets ? varF.getTargetVariableName() : varF.getSourceVariableName());

                if (targetFB != null && (type == null || type == targetType)) {
                    type = targetType;
                }
            }
        }

        if (type == null) {
            type = defaultType;
        }

        return type;
    }

    /**
     * Same inference generateProgram uses, without its side effects. Inputs, and in-outs with no
     * incoming wire, take the type of the block ports they feed; outputs and fed in-outs take the
     * type of their single source port. An explicit type on the variable is returned unchanged,
     * and null means no type could be found.
     */
    public PlcType inferIOVariableType(FunctionBlockDiagramIOVariable var) {
        assert ioVariables.contains(var);

        PlcType type = var.getType();
        if (type == null && (var.getIOType() == FunctionBlockDiagramIOVariable.IOType.INPUT ||
                (var.getIOType() == FunctionBlockDiagramIOVariable.IOType.INOUT && var.getTargetConnections().size() == 0))) {
            type = inferType(var.getSourceConnections(), true, null);
        } else if (type == null) {
            assert var.getTargetConnections().size() <= 1 : "more than one incoming connection for output variable: " + var.getIdentifierName();

            if (var.getTargetConnections().size() == 1) {
                type = inferType(var.getTargetConnections(), false, null);
            }
        }
        return type;
    }

    /**
     * Convenience overload that places the POU in the global namespace under the name PLC_PRG.
     */
    public final void generateProgram(PlcProgram program, SourceDescriptor sourceIdentifier) {
        generateProgram(program, sourceIdentifier, null, null);
    }


    public void generateProgram(PlcProgram program, SourceDescriptor sourceIdentifier,
            PlcNamespace namespace, String programName) {

        // The namespace argument only sets the POU's scope; the POU itself is registered in the
        // global namespace below.
        if (namespace == null) {
            namespace = program.getGlobalNamespace();
        }
        if (programName == null) {
            programName = "PLC_PRG";
        }

        PlcFBDProgramOrganizationUnit pou = new PlcFBDProgramOrganizationUnit(program, new PlcNamespace.Scope(namespace), programName,
                ProgramOrganizationUnit.Type.FUNCTION_BLOCK,
                new PlcSourcePosition(sourceIdentifier, 0, 0, 0, 0));
        program.addProgramOrganizationUnit(program.getGlobalNamespace(), pou);

        // Each constant input becomes an INPUT of the POU, typed after the block ports it feeds,
        // or INT when it feeds no block.
        for (ConstantInput input : constantInputs) {
            pou.addIO(StorageClass.INPUT,
                    inferType(input.getSourceConnections(), true, PlcType.fromElementaryType(PlcElementaryType.INT)),
                    input.getIdentifierName(),
                    new PlcSourcePosition.NotAssigned(),
                    0
            );
        }

        for (FunctionBlockDiagramIOVariable var : ioVariables) {
            PlcType type = var.getType();

            StorageClass storageClass;
            switch (var.getIOType()) {
                case INPUT:
                    storageClass = StorageClass.INPUT;
                    break;
                case OUTPUT:
                    storageClass = StorageClass.OUTPUT;
                    break;
                case INOUT:
                    storageClass = StorageClass.INOUT;
                    break;
                default:
                    storageClass = null;
                    assert false;
                    break;
            }
            // Same rule as inferIOVariableType. An output fed by a block call also has the feeding
            // template member create its initial value.
            if (type == null && (var.getIOType() == FunctionBlockDiagramIOVariable.IOType.INPUT ||
                    (var.getIOType() == FunctionBlockDiagramIOVariable.IOType.INOUT && var.getTargetConnections().size() == 0))) {
                type = inferType(var.getSourceConnections(), true, null);
            } else if (type == null) {
                assert var.getTargetConnections().size() <= 1 : "more than one incoming connection for output variable: " + var.getIdentifierName();

                if (var.getTargetConnections().size() == 1) {
                    type = inferType(var.getTargetConnections(), false, null);

                    // The member is found on the source block's template by the port name on the
                    // single incoming wire.
                    FunctionBlockDiagramNode node = var.getTargetConnections().get(0).getSource();
                    if (node instanceof FunctionBlockCall) {
                        FunctionBlockCall fbdc = (FunctionBlockCall) node;
                        String memberName = var.getTargetConnections().get(0).getSourceVariableName();
                        int memberIndex = fbdc.getTemplate().getMemberIndexByName(memberName);
                        ProgramOrganizationUnit.POUMember member = fbdc.getTemplate().members.get(memberIndex);
                        member.createInitialValue();
                    }
                }
            }

            // Variables whose type stays unknown are left out of the POU entirely.
            if (type != null) {
                PlcOperand.RValue rValue;

                // A non-empty initial value string is parsed with the variable's type. If parsing
                // fails, the type's default is used and the problem is logged, so generation goes
                // on.
                if (var.getInitialValueString() != null && !var.getInitialValueString().isEmpty()) {
                    try {
                        rValue = type.parseLiteral(var.getInitialValueString());
                    } catch (PlcFileException e) {
                        rValue = type.getDefaultValue();
                        e.printStackTrace();
                        Logger.getGlobal().info("Initial value " + var.getInitialValueString() + " not applicable to "
                                + var.getIdentifierName() + " of type " + type);
                    }
                } else {
                    rValue = type.getDefaultValue();
                }

                pou.addIO(storageClass,
                        type,
                        var.getIdentifierName(),
                        rValue,
                        new PlcSourcePosition.NotAssigned(),
                        0
                );
            }
        }


        for (FunctionBlockCall fb : functionBlockCalls) {
            assert fb.getTemplate() != null;

            // Templates of these two kinds are not registered as units and get no local instance.
            if (fb.template instanceof ProgramOrganizationUnit.TypeOverride ||
                    fb.template instanceof ProgramOrganizationUnit.InlineFunctor) {
                continue;
            }

            // Fix unspecified template descriptors
            if (fb.getTemplate().getSourcePosition().getSourceDescriptor() instanceof SourceDescriptor.UnspecifiedSourceDescriptor) {
                // Templates without a real source descriptor take the one passed in, so their
                // positions point into the source being generated.
                fb.getTemplate().getSourcePosition().setSourceDescriptor(sourceIdentifier);
            }

            // Parsing and generating namespaces
            String namespaceIdentifiers = fb.getNamespaceIdentifier();
            PlcNamespace currentNamespace = null;

            // Walks the dotted path from the global namespace and creates each missing level.
            // Example: with a global namespace named G, both "G.lib.math" and "lib.math" resolve
            // to G, then lib, then math. A segment equal to G's name anywhere but first is treated
            // as a child namespace of that name.
            String[] namespaces = namespaceIdentifiers.split("\\.");

            for (String namespaceIdentifier : namespaces) {
                if (currentNamespace == null && namespaceIdentifier.equals(program.getGlobalNamespace().getIdentifierName())) {
                    currentNamespace = program.getGlobalNamespace();
                } else {

                    if (currentNamespace == null) {
                        currentNamespace = program.getGlobalNamespace();
                    }
                    if (currentNamespace != null) {
                        if (currentNamespace.lookupIdentifier(namespaceIdentifier) != null &&
                                currentNamespace.lookupIdentifier(namespaceIdentifier) instanceof PlcNamespace) {
                            currentNamespace = (PlcNamespace) currentNamespace.lookupIdentifier(namespaceIdentifier);
                        } else {
                            // After adding, the new namespace is looked up again, so
                            // currentNamespace refers to the instance stored in the parent.
                            currentNamespace.addNamespace(new PlcNamespace(namespaceIdentifier, new PlcSourcePosition.NotAssigned()));
                            currentNamespace = (PlcNamespace) currentNamespace.lookupIdentifier(namespaceIdentifier);
                        }
                    }
                }
            }

            // A unit with the block's type name already in the namespace is reused, so several
            // calls of one block type share one unit; otherwise the template (converted by
            // asFunction for functions) is added. Other identifier classes leave unit null, and no
            // instance is created for them.
            ProgramOrganizationUnit unit = null;
            PlcIdentifier.IdentifierClass classType = fb.getTemplate().getIdentifierClass();
            if (classType.equals(PlcIdentifier.IdentifierClass.FUNCTION)) {
                if (currentNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, fb.getFunctionBlockType()) == null) {
                    unit = fb.getTemplate().asFunction();
                    program.addProgramOrganizationUnit(currentNamespace, unit);
                } else {
                    unit = (ProgramOrganizationUnit) currentNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, fb.getFunctionBlockType());
                }
            } else if (classType.equals(PlcIdentifier.IdentifierClass.TYPE)) {
                if (currentNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, fb.getFunctionBlockType()) == null) {
                    unit = fb.getTemplate();
                    program.addProgramOrganizationUnit(currentNamespace, unit);
                } else {
                    unit = (ProgramOrganizationUnit) currentNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, fb.getFunctionBlockType());
                }
            }
            // Add Function block/POU/Namespace to the PLCPRG namespace
            if (unit != null) {
                // Each call becomes a LOCAL member of the POU, named after the call and typed by
                // the unit.
                pou.addIO(StorageClass.LOCAL,
                        unit,
                        fb.getIdentifierName(),
                        new PlcSourcePosition.NotAssigned(),
                        0
                );
            }
        }

        if (calculateEvaluationOrder) {
            calculateEvaluationOrder();
        }

        // Passes the diagram's own lists to the POU once the evaluation order is up to date.
        pou.setEvaluationOrder(evaluationOrder);
        pou.setFunctionBlockCalls(functionBlockCalls);
        pou.setIOVariables(ioVariables);
        pou.setVariableForwards(transitions);
    }

    /**
     * Rebuilds evaluationOrder by a breadth-first walk backward along incoming connections,
     * starting from each OUTPUT and INOUT variable. Every function block met is moved to the
     * front, so blocks found farther upstream end up earlier. Example: for in → A → B → out, the
     * walk from out meets B, giving [B], then A, giving [A, B]. Blocks that feed no output or
     * in-out variable stay out of the order unless a circle is found.
     */
    public void calculateEvaluationOrder() {
        evaluationOrder.clear();

        for (FunctionBlockDiagramIOVariable io : getIOVariables()) {
            if (io.getIOType() == FunctionBlockDiagramIOVariable.IOType.INPUT) {
                continue;
            }

            // Each IO variable gets a fresh visited set, so a block shared by two outputs is moved
            // to the front again by the second walk.
            Queue<FunctionBlockDiagramNode> activeNodes = new ArrayDeque<FunctionBlockDiagramNode>();
            Set<FunctionBlockDiagramNode> visitedNodes = new HashSet<FunctionBlockDiagramNode>();

            activeNodes.add(io);

            boolean noCircles = true;
            while (noCircles && !activeNodes.isEmpty()) {
                FunctionBlockDiagramNode node = activeNodes.remove();
                // A node can sit in the queue more than once; it is marked visited when taken out,
                // not when queued.
                visitedNodes.add(node);

                for (VariableForward connection : node.getTargetConnections()) {
                    FunctionBlockDiagramNode source = connection.getSource();

                    if (source instanceof FunctionBlockCall) {
                        evaluationOrder.remove(source);
                        evaluationOrder.addFirst((FunctionBlockCall) source);
                    }

                    // A source already visited in this walk counts as a circle when the current
                    // node leads back to it. The remaining
                    // blocks are then appended in list order, and only the walk for the current IO
                    // variable stops; the other outputs are still walked.
                    if (visitedNodes.contains(source) && reaches(node, source)) {
                        MessageService.println(
                                "Function Block Diagram contains circles, cannot determine Evaluation Order automatically.");

                        // Add all missing function blocks, anyways!
                        for (FunctionBlockCall fbc : getFunctionBlockCalls()) {
                            if (!evaluationOrder.contains(fbc)) {
                                evaluationOrder.add(fbc);
                            }
                        }

                        noCircles = false;
                        break;
                    }

                    activeNodes.add(source);
                }
            }
        }

        // Listeners are notified even when the order is unchanged.
        firePropertyChange("evaluationOrder");
    }

    /**
     * Forward breadth-first search along outgoing connections; returns true when to can be reached
     * from from, including when both are the same node.
     */
    private boolean reaches(FunctionBlockDiagramNode from, FunctionBlockDiagramNode to) {
        Set<FunctionBlockDiagramNode> seen = new HashSet<FunctionBlockDiagramNode>();
        Queue<FunctionBlockDiagramNode> open = new ArrayDeque<FunctionBlockDiagramNode>();
        open.add(from);
        while (!open.isEmpty()) {
            FunctionBlockDiagramNode n = open.remove();
            if (n == to) {
                return true;
            }
            if (seen.add(n)) {
                for (VariableForward c : n.getSourceConnections()) {
                    open.add(c.getTarget());
                }
            }
        }
        return false;
    }

    /**
     * Fills adaResults from the static analyzer's second-iteration abstract-domain results. For
     * each function other than main, the first call edge names the block instance. Its input ports
     * take the values at the function's entry and its output ports the values at its exit, keyed
     * as "instance.port". Main's exit state then fills in every other register name.
     */
    public void generateAdaResults(PlcStaticAnalyzer plcStaticAnalyzer) {
        adaResults = new HashMap();
        VertexResult vertexResult = plcStaticAnalyzer.getProgram().vertexResult;

        Collection<SAFunctionSubgraph> functions = plcStaticAnalyzer.getProgram().getGraph().getFunctions();
        for (SAFunctionSubgraph function : functions) {
            if (function == plcStaticAnalyzer.getProgram().getGraph().getMain()) {
                continue;
            }

            // Only the first call edge is read, so the instance name comes from one call site.
            PlcIRInstruction.Call call = (PlcIRInstruction.Call) function.getCallEdges().iterator().next().getInstruction();
            String instanceName = call.getCallee().getVar().getIdentifierName();

            // Functions whose instance name matches no diagram node are skipped.
            FunctionBlockCall fbCall = (FunctionBlockCall) findNodeByName(instanceName);
            if (fbCall == null) {
                continue;
            }

            // input values
            Map<String, AbstractValue> abstractValues = new HashMap<>();
            {
                AbstractionState addressValues = vertexResult.getAbstractDomainAnalysisSecondIterationResult(function.getEntry());
                Set<PlcVariable> vars = addressValues.getVariables();
                for (PlcVariable var : vars) {
                    // Values are keyed by the register name the hardware gives each variable's
                    // address, and ports are looked up as "instance.port" in that map; a port with
                    // no matching register is stored as null.
                    abstractValues.put(plcStaticAnalyzer.getHardware().getRegisterName(var.getAddress()),
                            addressValues.projectToAbstractValue(var));
                }
                for (String inputVar : fbCall.getInputVariableNames()) {
                    String fullName = instanceName + "." + inputVar;
                    adaResults.put(fullName, abstractValues.get(fullName));
                }
            }
            // output values
            {
                // The map is reused for the exit state and must be emptied, or entry values would
                // answer output lookups.
                abstractValues.clear();

                AbstractionState addressValues = vertexResult.getAbstractDomainAnalysisSecondIterationResult(function.getExit());
                Set<PlcVariable> vars = addressValues.getVariables();
                for (PlcVariable var : vars) {
                    abstractValues.put(plcStaticAnalyzer.getHardware().getRegisterName(var.getAddress()),
                            addressValues.projectToAbstractValue(var));
                }
                for (String outputVar : fbCall.getOutputVariableNames()) {
                    String fullName = instanceName + "." + outputVar;
                    adaResults.put(fullName, abstractValues.get(fullName));
                }
            }
        }

        // Add all other variables from the main function. Already defined variables from other functions are kept
        {
            AbstractionState abstractValues = vertexResult.getAbstractDomainAnalysisSecondIterationResult(
                    plcStaticAnalyzer.getProgram().getGraph().getMain().getExit());
            Set<PlcVariable> vars = abstractValues.getVariables();
            for (PlcVariable var : vars) {
                String registerName = plcStaticAnalyzer.getHardware().getRegisterName(var.getAddress());
                // containsKey also holds for ports stored as null above, so main's value never
                // replaces a port entry.
                if (adaResults.containsKey(registerName)) {
                    continue;
                }
                adaResults.put(registerName,
                        abstractValues.projectToAbstractValue(var)
                );
            }
        }

        firePropertyChange("adaResults");
    }

    /**
     * Returns null both before any analysis has run and for names without a result.
     */
    public AbstractValue getAdaResult(String identifierName) {
        if (adaResults == null) {
            return null;
        }

        return adaResults.get(identifierName);
    }

    /**
     * The left border is the smaller of the leftmost call's x minus INNER_BORDER_OFFSET and
     * OUTER_BORDER_OFFSET plus the input column width. The right border is the rightmost call edge
     * plus INNER_BORDER_OFFSET. Example: calls at x=100 width 50 and x=300 width 80, with input
     * width 60, give left min(90, 80) = 80 and right 390. With no calls, left is
     * OUTER_BORDER_OFFSET plus input width and right is Integer.MIN_VALUE + 10.
     */
    public void recomputeBorders() {
        int leftMost = Integer.MAX_VALUE;
        int rightMost = Integer.MIN_VALUE;

        for (FunctionBlockCall node : functionBlockCalls) {
            leftMost = Math.min(leftMost, node.getX());
            rightMost = Math.max(rightMost, node.getX() + node.getWidth());
        }

        leftBorder = Math.min(leftMost - INNER_BORDER_OFFSET, OUTER_BORDER_OFFSET + inputVariablesWidth);
        rightBorder = rightMost + INNER_BORDER_OFFSET;

        firePropertyChange("borders");
    }

    public void recomputeIOVariablesWidth() {
        inputVariablesWidth = 0;
        outputVariablesWidth = 0;

        for (FunctionBlockDiagramIOVariable node : ioVariables) {
            if (node.getIOType() == FunctionBlockDiagramIOVariable.IOType.INPUT) {
                inputVariablesWidth = Math.max(inputVariablesWidth, node.getWidth() + OUTER_BORDER_OFFSET);
            } else if (node.getIOType() == FunctionBlockDiagramIOVariable.IOType.OUTPUT) {
                outputVariablesWidth = Math.max(outputVariablesWidth, node.getWidth() + OUTER_BORDER_OFFSET);
            }
        }

        recomputeBorders();
    }

    public int getLeftBorder() {
        return leftBorder;
    }

    public int getRightBorder() {
        return rightBorder;
    }

    public int getInputVariablesWidth() {
        return inputVariablesWidth;
    }

    public int getOutputVariablesWidth() {
        return outputVariablesWidth;
    }

    public boolean isCalculateEvaluationOrder() {
        return calculateEvaluationOrder;
    }

    public void setCalculateEvaluationOrder(boolean calculateEvaluationOrder) {
        // Turning the flag on recomputes the order at once, before the field is set; turning it
        // off keeps the current order as it is.
        if (calculateEvaluationOrder && !this.calculateEvaluationOrder) {
            calculateEvaluationOrder();
        }

        this.calculateEvaluationOrder = calculateEvaluationOrder;
        firePropertyChange("calculateEvaluationOrder");
    }

    @Override
    public void addNode(FunctionBlockDiagramNode v) {
        // A local id of -1 marks a node without an id; such a node gets the next counter value. A
        // node that brings its own id pushes the counter past it. Example: with the counter at 3,
        // a node with id 7 moves the counter to 8, so the next new node gets 8.
        if (v.getLocalId() == -1) {
            v.setLocalId(localIdCount++);
        } else {
            localIdCount = Math.max(localIdCount, v.getLocalId() + 1);
        }

        if (v instanceof FunctionBlockCall) {
            addFunctionBlockCall((FunctionBlockCall) v);
        } else if (v instanceof FunctionBlockDiagramIOVariable) {
            addIOVariable((FunctionBlockDiagramIOVariable) v);
        } else if (v instanceof ConstantInput) {
            addConstantInputVariable((ConstantInput) v);
        }

        // Subtype lists are updated before the inherited node set.
        super.addNode(v);
    }

    @Override
    public void removeNode(FunctionBlockDiagramNode v) {
        if (v instanceof FunctionBlockCall) {
            removeFunctionBlockCall((FunctionBlockCall) v);
        } else if (v instanceof FunctionBlockDiagramIOVariable) {
            removeIOVariable((FunctionBlockDiagramIOVariable) v);
        } else if (v instanceof ConstantInput) {
            removeConstantInputVariable((ConstantInput) v);
        }

        super.removeNode(v);
    }

    @Override
    public VariableForward createAndAddConnection(FunctionBlockDiagramNode source,
                                                  FunctionBlockDiagramNode target) {
        // Both port names start empty; going through addConnection rebuilds the evaluation order.
        VariableForward connection = new VariableForward(source, target, "", "");
        addConnection(connection);
        return connection;
    }

    @Override
    public boolean isMultipleConnectionsBetweenNodesAllowed() {
        // Several wires may join the same two nodes, for example to different ports.
        return true;
    }

    @Override
    public VariableForward createAndAddConnection(FunctionBlockDiagramNode source,
            FunctionBlockDiagramNode target, boolean b) {
        // The boolean flag is ignored.
        return createAndAddConnection(source, target);
    }
}
