package arcade.simulator.plc.st.smt.cfa;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of several CFA passes.
 * A pass is a function that transforms a CFA (or part of it) into a new CFA.
 * For the sake of simplicity the passes below modify a given CFA regardless of it being an inner- or the root CFA.
 */
public interface CFAPass {
    void applyTo(CFA cfa);

    /**
     * Removes redundant skips. A skip edge is removed by merging its source node into its destination node
     * (or vice versa) if the merged node has only one outgoing (resp. incoming) edge.
     */
    class RemoveRedundantSkipPass implements CFAPass {
        @Override
        public void applyTo(CFA cfa) {
            // Callees are simplified first, each with a fresh pass instance.
            cfa.getCallees().forEach(innerCfa -> {
                new RemoveRedundantSkipPass().applyTo(innerCfa);
            });

            Iterator<CFAEdge> it = cfa.getEdges().iterator();
            while (it.hasNext()) {
                CFAEdge edge = it.next();

                if (edge.getInstr() instanceof CFAInstruction.Skip) {
                    CFANode skipSrc = edge.getSrc();
                    CFANode skipDst = edge.getDst();

                    // Merge the source into the destination only if this skip is its sole outgoing
                    // edge. The entry node is never removed, so the CFA keeps its entry.
                    if (cfa.getOutgoing(skipSrc).size() == 1 && skipSrc != cfa.getEntryNode()) {
                        for (CFAEdge predecessorEdge : cfa.getIncoming(skipSrc))
                            predecessorEdge.setDst(skipDst);
                        cfa.removeNode(skipSrc);
                    } else if (cfa.getIncoming(skipDst).size() == 1 && skipDst != cfa.getExitNode()) {
                        for (CFAEdge successorEdge : cfa.getOutgoing(skipDst))
                            successorEdge.setSrc(skipSrc);
                        cfa.removeNode(skipDst);
                    } else {
                        continue;
                    }
                    // Finally, remove the skip edge
                    it.remove();
                }
            }
        }
    }

    /**
     * Transformation from parameter passing to variable assignments. Simplifies the removal of calls.
     */
    class CallParams2AssignsPass implements CFAPass {
        @Override
        public void applyTo(CFA cfa) {
            cfa.getCallees().forEach(innerCfa -> {
                new CallParams2AssignsPass().applyTo(innerCfa);
            });

            // retrieve all call edges
            for (CFAEdge callEdge : cfa.getEdges().stream().filter(edge -> edge.getInstr() instanceof CFAInstruction.Call).collect(Collectors.toSet())) {
                // Call edges are collected into a set first, because inserting assignment edges
                // changes the CFA's edge collection during the loop.
                CFAInstruction.Call call = (CFAInstruction.Call) callEdge.getInstr();

                // insert pre-assignments before call edge
                for (CFAInstruction.Assign asgn : call.getPreAssignments()) {
                    cfa.insertPreInstruction(callEdge, asgn);
                }

                // remove all pre-assignments
                call.getPreAssignments().clear();

                // insert post-assignments after call edge
                CFAEdge curEdge = callEdge;
                for (CFAInstruction.Assign asgn : call.getPostAssignments()) {
                    // Each post-assignment is inserted after the edge returned by the previous
                    // insertion, so they follow the call in list order.
                    curEdge = cfa.insertPostInstruction(curEdge, asgn);
                }

                // remove all post-assignments
                call.getPostAssignments().clear();
            }
        }
    }

    /**
     * Optional filter list of function block type names that are allowed to be removed via inlining
     */
    class InlineCallsPass implements CFAPass {
        Collection<String> typesToInline;

        public InlineCallsPass() {
        }

        public InlineCallsPass(Collection<String> typesToInline) {
            this.typesToInline = typesToInline;
        }

        @Override
        public void applyTo(CFA givenCfa) {
            givenCfa.getCallees().forEach(innerCfa -> {
                new InlineCallsPass(typesToInline).applyTo(innerCfa);
            });

            // Replace inline parameter passing with parameter assignments
            new CallParams2AssignsPass().applyTo(givenCfa);

            // Collect all call edges
            Set<CFAEdge> callEdges = givenCfa.getEdges().stream().filter(edge -> edge.getInstr() instanceof CFAInstruction.Call).collect(Collectors.toSet());

            // A null filter inlines every call; otherwise only calls whose callee FB type name is
            // in the collection are inlined, and the rest stay as call edges.
            if (typesToInline != null)
                callEdges = callEdges.stream()
                        .filter(e -> typesToInline.contains(((CFAInstruction.Call) e.getInstr()).getCallee().getOriginalFB().getType().getIdentifierName()))
                        .collect(Collectors.toSet());

            // Inline functions
            for (CFAEdge callEdge : callEdges) {
                CFANode callSrc = callEdge.getSrc();
                CFANode callDst = callEdge.getDst();

                CFAInstruction.Call call = (CFAInstruction.Call) callEdge.getInstr();

                // A new CFA is built from the callee for every call site, and its nodes and edges
                // are added to this CFA, so each inlined call gets its own copy of the callee
                // body.
                CFA calleeInstance = new CFA(call.getCallee());
                CFANode calleeEntry = calleeInstance.getEntryNode();
                CFANode calleeExit = calleeInstance.getExitNode();

                givenCfa.addNodes(calleeInstance.getNodes());
                givenCfa.addEdges(calleeInstance.getEdges());

                // glue call source to entry node
                // glue exit node to call destination
                givenCfa.addEdge(new CFAEdge(callSrc, new CFAInstruction.Skip(), calleeEntry));
                givenCfa.addEdge(new CFAEdge(calleeExit, new CFAInstruction.Skip(), callDst));
                givenCfa.removeEdge(callEdge);
            }
        }
    }

    /**
     * Closes the cycle by connecting the exit node with the entry node via a skip edge
     * and assigning TOP to every input before that edge.
     */
    class CloseCyclePass implements CFAPass {
        final PlcVariable.FunctionBlock mainFb;

        public CloseCyclePass(PlcVariable.FunctionBlock mainFb) {
            this.mainFb = mainFb;
        }

        @Override
        public void applyTo(CFA cfa) {
            CFANode entryNode = cfa.getEntryNode();
            CFANode exitNode = cfa.getExitNode();

            // Connect exit node with entry node by a skip edge
            // Note: We assume a unique entry and exit node here
            final CFAEdge closingEdge = new CFAEdge(exitNode, new CFAInstruction.Skip(), entryNode);
            // The closing skip turns the program into one scan-cycle loop from exit back to entry.
            cfa.addEdge(closingEdge);

            // set each input to top
            mainFb.forEach(variable -> {
                if (variable.getStorageType().isInput()) {
                    CFAInstruction.AssignTop assignTop = new CFAInstruction.AssignTop(new PlcOperand.VarRef(variable));
                    // Inputs get an arbitrary value before control returns to the entry, so each
                    // cycle starts with unconstrained inputs. Only this CFA is changed; callees
                    // are not visited.
                    cfa.insertPreInstruction(closingEdge, assignTop);
                }
            });
        }
    }

    /**
     * Basic block creation pass. Merges two successive control flow edges, if the first edge starts at a node that
     * has only one outgoing edge and the second edge ends at a node that has only one incoming edge. In this way all
     * instructions contained in so called "basic blocks" become encoded in a simple, sequential labeled edge.
     */
    class BasicBlockPass implements CFAPass {
        /**
         * Contains entry point for next basic block
         */
        Queue<CFANode> worklist;

        @Override
        public void applyTo(CFA cfa) {
            cfa.getCallees().forEach(innerCfa -> {
                new BasicBlockPass().applyTo(innerCfa);
            });

            CFANode entry = cfa.getEntryNode();

            // The worklist field is shared with encodeBranch and reset on each run. Nested CFAs
            // use their own pass instance, so their worklists never mix.
            worklist = new LinkedList<>();
            worklist.add(entry);

            Set<CFANode> processedNodes = new HashSet<>();

            while (!worklist.isEmpty()) {
                CFANode curNode = worklist.poll();

                // Nodes reached twice, such as join points or loop heads, are expanded only once.
                if (processedNodes.contains(curNode))
                    continue;
                processedNodes.add(curNode);

                // Traverse graph (only forward-edges) and collect instructions
                List<CFAEdge> outgoing = cfa.getOutgoing(curNode);
                assert(outgoing.size() <= 2);

                for (CFAEdge edge : outgoing) {
                    encodeBranch(cfa, edge);
                }
            }
        }

        /**
         * Find chain of instructions in one branch until no new instruction can be added and merge them into a
         * sequence
         * @param startEdge Start edge of basic block.
         */
        private void encodeBranch(CFA cfa, CFAEdge startEdge) {
            List<CFAEdge> processedEdges = new LinkedList<>();

            // Add first instruction
            processedEdges.add(startEdge);

            CFANode curNode = startEdge.getDst();

            // If we encounter a call we end the basic block here
            if (startEdge.getInstr() instanceof CFAInstruction.Call) {
                worklist.add(curNode);
                return;
            }

            // If the current node has only one incoming edge and one outgoing edge
            // attach succeeding instructions.

            List<CFAEdge> incoming = cfa.getIncoming(curNode);
            List<CFAEdge> outgoing = cfa.getOutgoing(curNode);

            // Extension stops at joins, splits, calls and the exit node, so a block never spans a
            // branch or a call.
            while ( incoming.size() == 1 &&
                    outgoing.size() == 1 &&
                    !(outgoing.get(0).getInstr() instanceof CFAInstruction.Call) &&
                    curNode != cfa.getExitNode()) {
                CFAEdge succEdge = outgoing.get(0);

                processedEdges.add(succEdge);

                curNode = succEdge.getDst();

                incoming = cfa.getIncoming(curNode);
                outgoing = cfa.getOutgoing(curNode);
            }

            // A node without outgoing edges ends the traversal; any other stopping node starts the
            // next block.
            if (outgoing.size() > 0) {
                // If have control flow split. Add current node to worklist s.t.
                // succeeding instructions can be attached later.
                // Otherwise, we merged whole program up to technical exit node.
                worklist.add(curNode);
            }

            // Build larger basic block edge if we could merge more than one instruction into one basic block.
            if (processedEdges.size() > 1) {
                CFANode seqSrc = startEdge.getSrc();
                CFANode seqDst = processedEdges.get(processedEdges.size()-1).getDst();

                CFAInstruction.Sequence seq = new CFAInstruction.Sequence(processedEdges.stream().map(e -> e.getInstr()).collect(Collectors.toList()));

                // Insert new basic block edge and remove old, finer granular edges.
                cfa.addEdge(new CFAEdge(seqSrc, seq, seqDst));
                processedEdges.forEach(e -> cfa.removeEdge(e));

                // Remove all unconnected intermediate nodes except the one we jumped to
                processedEdges.stream().map(e -> e.getDst()).filter(n -> n != seqDst).forEach(n -> cfa.removeNode(n));
            }
        }
    }

    /**
     * Merges two branches that start and end at the same node together into a so called "large block".
     * We implement it by merging such branches into a choice instruction
     */
    class LargeBlockPass implements CFAPass {
        @Override
        public void applyTo(CFA cfa) {
            cfa.getCallees().forEach(innerCfa -> {
                new LargeBlockPass().applyTo(innerCfa);
            });

            BasicBlockPass bbPass = new BasicBlockPass();

            bbPass.applyTo(cfa);

            Set<CFANode> qualifiedNodes = getQualifiedNodes(cfa);

            // Repeat until no node has two parallel edges. Re-running BasicBlockPass folds each
            // new Choice into its neighbours, which can make an enclosing branch parallel. For
            // example, an inner if/else collapses first, and then the outer one can.
            while (!qualifiedNodes.isEmpty()) {
                mergeBlocks(cfa);

                // Apply pass again s.t. the new choice edges are merged into basic blocks
                bbPass.applyTo(cfa);

                qualifiedNodes = getQualifiedNodes(cfa);
            }
        }

        private void mergeBlocks(CFA cfa) {
            for (CFANode node : cfa.getNodes()) {
                List<CFAEdge> outgoing = cfa.getOutgoing(node);

                assert (outgoing.size() <= 2); // Ensure first phase of transformation worked

                if (outgoing.size() == 2) {
                    CFAEdge first = outgoing.get(0);
                    CFAEdge second = outgoing.get(1);

                    // Both edges leave the same node, so this effectively requires a common
                    // destination.
                    if (first.getSrc() == second.getSrc() && first.getDst() == second.getDst()) {
                        CFAInstruction.Choice choice = new CFAInstruction.Choice(first.getInstr(), second.getInstr());

                        cfa.addEdge(new CFAEdge(first.getSrc(), choice, first.getDst()));

                        cfa.removeEdge(first);
                        cfa.removeEdge(second);
                    }
                }
            }
        }

        private Set<CFANode> getQualifiedNodes(CFA cfa) {
            Set<CFANode> res = new HashSet<>();

            for (CFANode node : cfa.getNodes()) {
                List<CFAEdge> outgoing = cfa.getOutgoing(node);

                assert (outgoing.size() <= 2); // Ensure first phase of transformation worked

                if (outgoing.size() == 2) {
                    CFAEdge first = outgoing.get(0);
                    CFAEdge second = outgoing.get(1);

                    if (first.getSrc() == second.getSrc() && first.getDst() == second.getDst()) {
                        res.add(node);
                    }
                }
            }

            return res;
        }
    }
}
