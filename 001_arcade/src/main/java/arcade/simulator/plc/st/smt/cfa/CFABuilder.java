/*
 * Translates a function block's IR instruction list into a control-flow automaton (CFA), with one
 * node per absolute program counter and one or two edges per instruction. Subclasses create the
 * CFA in their constructors and then call the shared build methods. Every build method gets its
 * nodes through getNode, so a jump target that appears before its own instruction ends up as the
 * same node. ST2CFABuilder handles structured-text blocks and sets up their temporary variables.
 * UnknownValue2CFABuilder builds a fixed entry, havoc, exit graph. The translatedBlocks map is
 * passed into each Call instruction so that callee CFAs already in it are reused.
 */
package arcade.simulator.plc.st.smt.cfa;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class CFABuilder {
    /**
     * Callee CFAs already built, keyed by function block; shared with CFAInstruction.Call and
     * CFAFactory, and never written by the builder itself.
     */
    protected final Map<PlcVariable.FunctionBlock, CFA> translatedBlocks;
    /**
     * The currently constructed {@link CFA}.
     */
    protected CFA cfa;
    /**
     * Absolute program counter to node; fall-through edges (pc to pc+1) and jump targets meet
     * through this map.
     */
    protected final Map<Integer, CFANode> pc2nodeMap;

    public CFABuilder(Map<PlcVariable.FunctionBlock, CFA> translatedBlocks) {
        this.translatedBlocks = translatedBlocks;
        pc2nodeMap = new HashMap<>();
    }

    public CFA getCfa() {
        return cfa;
    }

    /**
     * Returns the node for pc, creating a fresh non-error node and registering it in both the map
     * and cfa on first use, so cfa must already be assigned. Example: a BranchUnless at pc 5
     * targeting 9 creates node 9 early, and the instruction later built at pc 9 starts from that
     * same node.
     */
    protected CFANode getNode(int pc) {
        if (pc2nodeMap.containsKey(pc)) {
            return pc2nodeMap.get(pc);
        }

        CFANode freshNode = new CFANode(false);
        pc2nodeMap.put(pc, freshNode);
        cfa.addNode(freshNode);
        return freshNode;
    }

    /**
     * Plain sequential edge from pc to pc+1; node pc+1 is created even when no instruction
     * follows.
     */
    protected void buildAssign(PlcIRInstruction.Assign assign, int absPc) {
        CFANode srcNode = getNode(absPc);
        CFANode dstNode = getNode(absPc + 1);

        CFAInstruction.Assign cfaAssign = new CFAInstruction.Assign(assign);
        CFAEdge edge = new CFAEdge(srcNode, cfaAssign, dstNode);
        cfa.addEdge(edge);
    }

    /**
     * Only the left-hand side is carried over, and the edge leaves that variable unconstrained.
     */
    protected void buildAssignTop(PlcIRInstruction.AssignTop assignTop,
                                  int absPc) {
        CFANode srcNode = getNode(absPc);
        CFANode dstNode = getNode(absPc + 1);

        CFAInstruction.AssignTop cfaAssignTop =
                new CFAInstruction.AssignTop(assignTop.getLhs());
        CFAEdge edge = new CFAEdge(srcNode, cfaAssignTop, dstNode);
        cfa.addEdge(edge);
    }

    /**
     * Both edges leave the same node: the edge where the condition holds falls through to pc+1,
     * and the negated-condition edge goes to the branch target, so the jump is taken only when the
     * condition is false.
     */
    protected void buildBranchUnless(PlcIRInstruction.BranchUnless instr,
                                     int absPc) {
        CFANode srcNode = getNode(absPc);
        CFANode satDstNode = getNode(absPc + 1);

        CFAInstruction satAssume = new CFAInstruction.Assume(instr, true);
        CFAEdge satEdge = new CFAEdge(srcNode, satAssume, satDstNode);
        cfa.addEdge(satEdge);


        CFANode unsatDstNode = getNode(instr.getTarget());
        CFAInstruction unsatAssume = new CFAInstruction.Assume(instr, false);
        CFAEdge unsatEdge = new CFAEdge(srcNode, unsatAssume, unsatDstNode);
        cfa.addEdge(unsatEdge);
    }

    protected void buildCall(PlcIRInstruction.Call instr, int absPc) {
        CFANode srcNode = getNode(absPc);

        // Building the Call may translate the callee's CFA first, through CFAFactory, if
        // translatedBlocks does not have it yet.
        CFAInstruction call =
        new CFAInstruction.Call(instr, translatedBlocks);

        CFANode dstNode = getNode(absPc + 1);

        CFAEdge edge = new CFAEdge(srcNode, call, dstNode);
        cfa.addEdge(edge);
    }

    /**
     * A Jump becomes a Skip edge straight to its target, with no fall-through edge to pc+1.
     */
    protected void buildSkip(PlcIRInstruction.Jump instr, int absPc) {
        CFANode srcNode = getNode(absPc);

        CFAInstruction cfaSkip = new CFAInstruction.Skip();
        CFANode dstNode = getNode(instr.getTarget());

        CFAEdge edge = new CFAEdge(srcNode, cfaSkip, dstNode);
        cfa.addEdge(edge);
    }

    /**
     * Return edges go to the CFA's exit node instead of pc+1, so the instruction after a Return is
     * reached only through jumps to it.
     */
    protected void buildReturn(int absPc) {
        CFANode srcNode = getNode(absPc);

        CFAInstruction cfaSkip = new CFAInstruction.Skip();
        CFANode dstNode = cfa.getExitNode();

        CFAEdge edge = new CFAEdge(srcNode, cfaSkip, dstNode);
        cfa.addEdge(edge);
    }

    public static class ST2CFABuilder extends CFABuilder {

        public ST2CFABuilder(PlcSTProgramOrganizationUnit.FunctionBlockST fb,
                             Map<PlcVariable.FunctionBlock, CFA> translatedBlocks) {
            super(translatedBlocks);

            // Must come before any getNode call, because getNode adds nodes to cfa.
            cfa = new CFA(fb.getIdentifierName(), fb);

            List<CFAInstruction.Assign> tempAssigns = new LinkedList<>();
            // Collects one assignment per TEMP variable, setting it to its initial value read as a
            // long and typed with the variable's own type.
            fb.forEach(variable -> {
                if (variable.getStorageType() == StorageClass.TEMP) {
                    PlcOperand rhs =
                            new PlcOperand.Int(variable.makeRValue().asLong(),
                                    variable.getType());
                    PlcIRInstruction.Assign asgn =
                            new PlcIRInstruction.Assign(new PlcOperand.VarRef(variable), rhs);

                    tempAssigns.add(new CFAInstruction.Assign(asgn));
                }
            });

            /* upon a call, first to its entry */
            CFANode virtualEntry = new CFANode(false);
            // A separate node after the CFA's entry, joined by a Skip edge, gives the
            // temporary-variable initialisation an edge to live on.
            cfa.addNode(virtualEntry);
            CFAEdge entrySkip = new CFAEdge(cfa.getEntryNode(), new CFAInstruction.Skip(), virtualEntry);
            cfa.addEdge(entrySkip);

            /* assign intial values to temp vars */
            tempAssigns.forEach((CFAInstruction.Assign asgn) -> {
                // Each temporary initialisation is attached to the entry Skip edge, so it runs on
                // every entry before the block's first instruction.
                cfa.insertPreInstruction(entrySkip, asgn);
            });

            /* map fb entry pc to virtual entry node */
            pc2nodeMap.put(fb.getEntryOffset(), virtualEntry);

            /* build graph from instructions */
            for (int relPc = 0; relPc < fb.getInstructions().size(); relPc++) {
                // Instructions are stored by relative index, but nodes are keyed by absolute pc
                // because jump targets are absolute. Example: with entry offset 100, relPc 3 maps
                // to node 103.
                final int absPc = relPc + fb.getEntryOffset();
                buildInstruction(fb.instructions.get(relPc), absPc);
            }
        }

        /**
         * Dispatch by instruction type; any type not listed here throws NotImplementedError.
         */
        private void buildInstruction(PlcIRInstruction instr, int absPc) {
            if (instr instanceof PlcIRInstruction.Assign) {
                buildAssign((PlcIRInstruction.Assign) instr, absPc);
            } else if (instr instanceof PlcIRInstruction.AssignTop) {
                buildAssignTop((PlcIRInstruction.AssignTop) instr, absPc);
            } else if (instr instanceof PlcIRInstruction.BranchUnless) {
                buildBranchUnless((PlcIRInstruction.BranchUnless) instr, absPc);
            } else if (instr instanceof PlcIRInstruction.Jump) {
                buildSkip((PlcIRInstruction.Jump) instr, absPc);
            } else if (instr instanceof PlcIRInstruction.Call) {
                buildCall((PlcIRInstruction.Call) instr, absPc);
            } else if (instr instanceof PlcIRInstruction.Return) {
                buildReturn(absPc);
            } else {
                throw new NotImplementedError("Cannot translate " + instr + " to CFA representation yet");
            }
        }
    }

    public static class UnknownValue2CFABuilder extends CFABuilder {

        public UnknownValue2CFABuilder(PlcVariable.UnknownValue fb,
                             Map<PlcVariable.FunctionBlock, CFA> translatedBlocks) {
            super(translatedBlocks);
            cfa = new CFA(fb.getIdentifierName(), fb);

            /* Build the trivial graph that assigns the output variable *
             * a random value and returns */

            /* Sanity checks */
            PlcIRInstruction firstInstr = fb.instructions.get(0);
            // These checks run only when assertions are enabled, and the casts below rely on them.
            assert(firstInstr instanceof PlcIRInstruction.AssignTop);

            PlcIRInstruction secondInstr = fb.instructions.get(1);
            assert(secondInstr instanceof PlcIRInstruction.Return);

            // The entry pc maps directly to the CFA's own entry node, so there is no virtual entry
            // and no temporary setup, unlike ST2CFABuilder.
            pc2nodeMap.put(fb.getEntryOffset(), cfa.getEntryNode());

            buildAssignTop((PlcIRInstruction.AssignTop) firstInstr,
                           fb.getEntryOffset());

            // Resulting graph: entry node, then the AssignTop edge to node entry+1, then a Skip
            // edge to the exit node.
            buildReturn(fb.getEntryOffset() + 1);

            /* UnknownValue blocks do not have any temp var definition */
            assert(fb.tempVars.isEmpty());
        }
    }

}
