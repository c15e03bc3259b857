/*
 * Converts the SFC body of a PlcOpen POU into an SfcDiagram graph. It first adds the POU's
 * interface variables and its ST actions to the diagram. It then creates step, transition and jump
 * nodes keyed by their PlcOpen localId, while recording each element's incoming connection
 * references in a predecessor map. Divergence and convergence blocks only add predecessor entries
 * and never become nodes. insertConnections then links each node to the nearest nodes behind it,
 * walking through those block ids. All working maps are instance state, cleared at the start of
 * each load so nothing from an earlier POU carries over.
 */
package arcade.simulator.plc.plcopen.loader;

import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.plcopen.xml.Body;
import arcade.simulator.plc.plcopen.xml.CommonObjects;
import arcade.simulator.plc.plcopen.xml.FBDBody;
import arcade.simulator.plc.plcopen.xml.Pou;
import arcade.simulator.plc.plcopen.xml.SFCBody;
import arcade.simulator.plc.plcopen.xml.VarList;
import arcade.simulator.plc.plcopen.xml.Variable;
import arcade.simulator.plc.sfc.SfcConnection;
import arcade.simulator.plc.sfc.SfcDiagram;
import arcade.simulator.plc.sfc.SfcDiagramNode;
import arcade.simulator.plc.sfc.SfcInstruction;
import arcade.simulator.plc.sfc.SfcJump;
import arcade.simulator.plc.sfc.SfcStep;
import arcade.simulator.plc.sfc.SfcTransition;
import arcade.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PlcOpenSFCLoader {
    /**
     * localId -> localIds named by its incoming connections; keys and values may be
     * divergence/convergence blocks that have no node in localIdToObjectMap.
     */
    private Map<Long, Set<Long>> localIdToPredecessorMap = new HashMap<>();
    /**
     * Holds only ids that became diagram nodes (steps, transitions, jumps); membership is what
     * getRealPredecessors uses to stop its walk.
     */
    private Map<Long, SfcDiagramNode> localIdToObjectMap = new HashMap<>();
    /**
     * Action name -> ST body text, read by insertTransitions when a transition condition refers to
     * an action by name.
     */
    private Map<String, String> nameToSTActionMap = new HashMap<>();
    /**
     * inVariable localId -> expression, read by insertTransitions when a condition is wired
     * through a connection instead of a reference.
     */
    private Map<Long, String> idToExpressionMap = new HashMap<>();
    private SfcDiagram currentDiagram = null;
    private SFCBody currentBody = null;
    private Pou currentPou = null;
    private final PlcVariableLoader varLoader;

    /** Loader for SFC diagrams. */
    public PlcOpenSFCLoader(PlcVariableLoader loader) {
        // The same loader, with its type loader, resolves every interface variable of each diagram
        // this instance loads.
        varLoader = loader;
    }
    /**
     * resets every intermediate storage
     */
    private void reset() {
        localIdToObjectMap.clear();
        nameToSTActionMap.clear();
        idToExpressionMap.clear();
        localIdToPredecessorMap.clear();
        currentDiagram = null;
        currentBody = null;
        currentPou = null;

    }
    /**
     * converts a SFC POU from PlcOpen format to the graph based format.
     * @param pou - pou which represents the SFC thats supposed to be converted
     */
    public SfcDiagram loadDiagramFromPlcOpen(Pou pou) {
        // Cleared before the null check, so a POU without SFC also leaves empty state behind.
        reset();
        // A non-SFC body yields null rather than an empty diagram; callers must check for it.
        if (pou.body.SFC == null) {
            return null;
        }
        currentPou = pou;
        currentDiagram = new SfcDiagram(pou.name);
        currentBody = pou.body.SFC;
        insertVariables();
        // Actions must precede transitions because insertTransitions looks up condition names in
        // nameToSTActionMap.
        loadActions();
        insertSteps();
        // Must follow insertSteps: action blocks attach only to steps already in
        // localIdToObjectMap.
        insertActionblocks();
        insertAllTransitions();
        insertJumpSteps();
        // Runs last because it needs every node and every predecessor entry, including those of
        // divergence/convergence blocks.
        insertConnections();
        System.out.println(currentDiagram.toDot());
        return currentDiagram;
    }
    /**
     * Tells the varLoader to load all variables in the POU.
     */
    private void insertVariables() {
        currentPou.interfaze.inputVarsList.forEach(vl -> loadVars(vl, StorageClass.INPUT));
        currentPou.interfaze.inOutVarsList.forEach(vl -> loadVars(vl, StorageClass.INOUT));
        currentPou.interfaze.outputVarsList.forEach(vl -> loadVars(vl, StorageClass.OUTPUT));
        currentPou.interfaze.tempVarsList.forEach(vl -> loadVars(vl, StorageClass.TEMP));
        currentPou.interfaze.localVarsList.forEach(vl -> loadVars(vl, StorageClass.LOCAL));
    }
    /**
     * loads a PlcOpen VarList
     * @param varList A block of variables.
     * @param storageClass The storage class of the block.
     */
    private void loadVars(VarList varList, StorageClass storageClass) {
        if(varList == null) return;
        // The Boolean flags may be absent in the XML; null counts as false.
        boolean retained = (varList.retain != null && varList.retain);
        boolean constant = (varList.constant != null && varList.constant);
        // Every variable of one block shares that block's retained, constant and storage class
        // settings.
        for(Variable v : varList.variables) {
            PlcVariableLoader.PlcOpenVariable var = varLoader.loadVariable(v);
            currentDiagram.addVariable(var.name, var.type, var.initialValue, retained, constant, storageClass);
        }
    }
    /**
     * inserts connections between Nodes
     */
    private void insertConnections() {
        // Only node ids are targets, so a divergence or convergence block never receives an edge
        // itself; its inputs are passed on to the nodes after it.
        for (long target : localIdToObjectMap.keySet()) {
            if (!localIdToPredecessorMap.containsKey(target))
                continue;
            Set<Long> realPredecessors;
            for (long predecessor : localIdToPredecessorMap.get(target)) {
                // Example: step 5 feeds selection divergence 7, which feeds transition 9. Target 9
                // has predecessor 7, which is not a node, so 7 expands to its predecessor 5 and
                // one connection 5 -> 9 is added.
                realPredecessors = getRealPredecessors(predecessor);
                for (long source : realPredecessors) {
                    SfcConnection c;
                    c = new SfcConnection(localIdToObjectMap.get(source), localIdToObjectMap.get(target));
                    currentDiagram.addConnection(c);
                }
            }
        }
    }
    /**
     * gets predecessors of the current diagram node which are relevant for the edge deduction
     * @param predecessor - localId of predecessor thats supposed to be inserted
     */
    private Set<Long> getRealPredecessors(long predecessor) {
        // A node id is an endpoint and is returned alone, without looking further back.
        if(localIdToObjectMap.containsKey(predecessor)) {
            Set<Long> returnSet = new HashSet<>();
            returnSet.add(predecessor);
            return returnSet;
        }
        // An id that is neither a node nor has recorded inputs resolves to nothing, so no edge is
        // produced from it.
        if(!localIdToPredecessorMap.containsKey(predecessor)) {
            return Collections.emptySet();
        }
        Set<Long> returnSet = new HashSet<>();
        // Non-node ids expand through all their own predecessors, collecting the first node
        // reached on each path.
        for(long pred : localIdToPredecessorMap.get(predecessor)) {
            returnSet.addAll(getRealPredecessors(pred));
        }
        return returnSet;
    }
    /**
     * initializes each JumpStep and inserts them into the graph
     */
    private void insertJumpSteps() {
        for (SFCBody.JumpStep js : currentBody.jumpSteps) {
            // Jumps without an incoming connection are logged and skipped entirely, so they never
            // become nodes.
            if (js.connectionPointIn != null) {
                for (FBDBody.Block.ConnectionPointIn.Connection conn : js.connectionPointIn.connections) {
                    addPredecessor(js.localId, conn.refLocalId);
                }
            } else {
                System.out.println("predecessors of jumpstep with id " + js.localId + " missing.");
                continue;
            }
            SfcJump sj = new SfcJump();
            // Only the target step name is stored; no graph edge to that step is created here.
            sj.setJumpString(js.targetName);
            localIdToObjectMap.put(js.localId, sj);
            currentDiagram.addNode(sj);
        }
    }
    /**
     * inserts every transition from PlcOpen into the graph representation
     */
    private void insertAllTransitions() {
        // Expressions must be mapped before insertTransitions resolves wired conditions.
        insertInVariables();
        insertTransitions();
        // These four calls add no nodes; they only record inputs of blocks that
        // getRealPredecessors later expands.
        insertSimultaneousDivergencePredecessors();
        insertSimultaneousConvergencePredecessors();
        insertSelectionDivergencePredecessors();
        insertSelectionConvergencePredecessors();
    }
    /**
     * inserts each in variable (FBD representation) into a map which connects its localId to its expression string
     */
    private void insertInVariables() {
        for (FBDBody.InVariable iVar : currentBody.inVariables) {
            idToExpressionMap.put(iVar.localId, iVar.expression);
        }
    }
    /**
     * inserts each transition from PlcOpen into the graph representation and assigns the transition a condition
     */
    private void insertTransitions() {
        for (SFCBody.Transition t : currentBody.transitions) {
            SfcTransition sT = new SfcTransition();
            localIdToObjectMap.put(t.localId, sT);
            // A referenced condition takes the ST text of the named action; a name not loaded by
            // loadActions gives a null condition.
            if (t.condition.reference != null ) {
                sT.setCondition(nameToSTActionMap.get(t.condition.reference.name));
            } else {
                // Otherwise the condition comes from the first connection only, whose target is
                // expected to be an inVariable mapped in insertInVariables.
                sT.setCondition(idToExpressionMap.get(t.condition.connectionPointIn.connections.iterator().next().refLocalId));
            }
            currentDiagram.addNode(sT);
            // A transition without inputs still stays a node; it just gets no incoming edges.
            if (t.connectionPointIn == null) {
                continue;
            }
            for (FBDBody.Block.ConnectionPointIn.Connection c : t.connectionPointIn.connections) {
                addPredecessor(t.localId, c.refLocalId);
            }
        }
    }
    /**
     * inserts the predecessors of each selectionConvergence block from PlcOpen into the graph representation.
     */
    private void insertSelectionConvergencePredecessors() {
        for (SFCBody.SelectionConvergence sc : currentBody.selectionConvergence) {
            // A convergence has several input points; the connections of all of them merge into
            // one predecessor set.
            if (sc.connectionPointsIn.isEmpty()) {
                continue;
            }
            for (FBDBody.Block.ConnectionPointIn cpi : sc.connectionPointsIn) {
                for (FBDBody.Block.ConnectionPointIn.Connection c : cpi.connections) {
                    addPredecessor(sc.localId, c.refLocalId);
                }
            }
        }
    }
    /**
     * inserts the predecessors of each selectionDivergence block from PlcOpen into the graph representation.
     */
    private void insertSelectionDivergencePredecessors() {
        for (SFCBody.SelectionDivergence sd : currentBody.selectionDivergence) {
            // A divergence has a single input point; a missing one means the block contributes
            // nothing.
            if (sd.connectionPointIn == null) {
                continue;
            }
            for (FBDBody.Block.ConnectionPointIn.Connection c : sd.connectionPointIn.connections) {
                addPredecessor(sd.localId, c.refLocalId);
            }
        }
    }
    /**
     * inserts the predecessors of each simultaneousConvergence block from PlcOpen into the graph representation.
     */
    private void insertSimultaneousConvergencePredecessors() {
        for (SFCBody.SimultaneousConvergence sc : currentBody.simultaneousConvergence) {
            // As with selection convergence, the connections of all input points are merged into
            // one set.
            if (sc.connectionPointsIn.isEmpty()) {
                continue;
            }
            for (FBDBody.Block.ConnectionPointIn cpi : sc.connectionPointsIn) {
                for (FBDBody.Block.ConnectionPointIn.Connection c : cpi.connections) {
                    addPredecessor(sc.localId, c.refLocalId);
                }
            }
        }
    }
    /**
     * inserts the predecessors of each simultaneousDivergence block from PlcOpen into the graph representation.
     */
    private void insertSimultaneousDivergencePredecessors() {
        for (SFCBody.SimultaneousDivergence sd : currentBody.simultaneousDivergence) {
            if (sd.connectionPointIn == null) {
                continue;
            }
            for (FBDBody.Block.ConnectionPointIn.Connection c : sd.connectionPointIn.connections) {
                addPredecessor(sd.localId, c.refLocalId);
            }
        }
    }
    /**
     * loads the POU's actions and maps every action to their corresponding code in ST.
     */
    private void loadActions() {
        // A POU without actions leaves both the diagram and nameToSTActionMap without action
        // entries.
        if (currentPou.actions == null) return;
        for (Pou.Actions.Action action : currentPou.actions.actions) {
            Body body = action.body;
            assert body.ST != null;
            // Each action is stored in the diagram and in the local map under the same name, so a
            // later action with the same name overwrites the earlier text locally.
            currentDiagram.addAction(action.name, body.ST.xhtml);
            nameToSTActionMap.put(action.name, body.ST.xhtml);
        }
    }
    /**
     * initializes each action block from PlcOpen and inserts it into the graph representation.
     */
    private void insertActionblocks() {
        for (CommonObjects.ActionBlock ab : currentBody.actionBlocks) {
            // Blocks with no input connection cannot be tied to a step and are ignored.
            if (ab.connectionPointIn == null || ab.connectionPointIn.connections.size() == 0) {
                continue;
            }
            for (FBDBody.Block.ConnectionPointIn.Connection c : ab.connectionPointIn.connections) {
                // Only connections that point straight at a step node count; links to transitions,
                // jumps or unknown ids are skipped.
                if (!localIdToObjectMap.containsKey(c.refLocalId) || !(localIdToObjectMap.get(c.refLocalId) instanceof SfcStep)) {
                    continue;
                }
                SfcStep s = (SfcStep) localIdToObjectMap.get(c.refLocalId);
                // Each action entry of the block is added to each connected step, so a block wired
                // to two steps gives both the same instructions.
                for (CommonObjects.ActionBlock.Action actionEntry : ab.actions) {
                    // The qualifier text must equal an enum constant name exactly, otherwise
                    // valueOf throws IllegalArgumentException and the load stops.
                    SfcInstruction.SFC_ACTION_QUALIFIER q = SfcInstruction.SFC_ACTION_QUALIFIER.valueOf(actionEntry.qualifier);
                    assert (actionEntry.reference != null);
                    String action = actionEntry.reference.name;
                    String duration;
                    // A missing duration becomes an empty string, so SfcInstruction always gets a
                    // non-null duration.
                    if (actionEntry.duration != null) {
                        duration = actionEntry.duration;
                    } else {
                        duration = "";
                    }
                    s.addAction(new SfcInstruction(q, duration, action));
                }
            }
        }
    }
    /**
     * initializes every SfcStep from PlcOpen and inserts it into the graph representation.
     */
    private void insertSteps() {
        for (SFCBody.Step s : currentBody.steps) {
            assert s.localId != null;
            SfcStep newStep = new SfcStep();

            // A name with whitespace aborts the whole diagram load with an AssertionError,
            // regardless of whether assertions are enabled.
            if(StringUtil.containsWhitespaces(s.name)) {
                throw new AssertionError("Steps must not contain whitespaces in their name.");
            }

            newStep.setName(s.name);
            newStep.setIsInitialStep(s.initialStep);
            // The step is registered before its connections are read, so action blocks and
            // insertConnections can find it by localId.
            localIdToObjectMap.put(s.localId, newStep);
            currentDiagram.addNode(newStep);
            if (s.connectionPointIn != null) {
                for (FBDBody.Block.ConnectionPointIn.Connection c : s.connectionPointIn.connections) {
                    addPredecessor(s.localId, c.refLocalId);
                }
            }
            // Steps without addData are complete at this point and get no extra instructions.
            if (s.addData == null) continue;
            // Flattens the attribute entries of all addData blocks, skipping missing attribute
            // lists and missing entries.
            s.addData.data.stream()
                    .map(d -> d.attributes)
                    .filter(Objects::nonNull)
                    .flatMap(attrs -> attrs.attributes.stream())
                    .filter(Objects::nonNull).forEach(attr -> {
                        // Each attribute whose guid equals one of three fixed identifiers becomes
                        // an instruction with the CODESYS_ACTIVE, CODESYS_ENTRY or CODESYS_EXIT
                        // qualifier, an empty duration and the attribute value as its action; any
                        // other guid is ignored.
                        if(attr.guid.equals("700a583f-b4d4-43e4-8c14-629c7cd3bec8")) {
                            SfcInstruction n = new SfcInstruction(SfcInstruction.SFC_ACTION_QUALIFIER.CODESYS_ACTIVE,"",attr.value);
                            newStep.addAction(n);
                        } else if(attr.guid.equals("a6b08bd8-b696-47e3-9cbf-7408b61c9ff8")) {
                            SfcInstruction n = new SfcInstruction(SfcInstruction.SFC_ACTION_QUALIFIER.CODESYS_ENTRY,"",attr.value);
                            newStep.addAction(n);
                        } else if(attr.guid.equals("a2621e18-7de3-4ea6-ae6d-89e9e0b7befd")) {
                            SfcInstruction n = new SfcInstruction(SfcInstruction.SFC_ACTION_QUALIFIER.CODESYS_EXIT,"",attr.value);
                            newStep.addAction(n);
                        }
                    }
            );
        }
    }

    /**
     * Adds to the predecessor list of a node.
     * @param node - the node which gets a new predecessor.
     * @param predecessor - the predecessor that is going to be added.
     */
    private void addPredecessor(long node, long predecessor) {
        // Creates the set on first use, so only nodes with at least one input get a key;
        // insertConnections relies on that to skip nodes without inputs.
        if (!localIdToPredecessorMap.containsKey(node)) {
            localIdToPredecessorMap.put(node, new HashSet<>());
        }
        if (!localIdToPredecessorMap.get(node).contains(predecessor)) {
            localIdToPredecessorMap.get(node).add(predecessor);
        }
    }
}
