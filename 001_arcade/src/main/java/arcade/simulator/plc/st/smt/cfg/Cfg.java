package arcade.simulator.plc.st.smt.cfg;

import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Control-flow graph representation of a Structured Text (ST) program.
 * The graph may contain nested subgraphs.
 * Each subgraph is represented as an instance of this class.
 * Each subgraph is associated with an ST context / subroutine (i.e. the main program, function, or function block).
 */
public class Cfg {
    public final String name;
    /**
     * Entry and exit stay null until set: entry by setEntry, exit by registering a Return
     * instruction.
     */
    private Integer entry = null;
    private Integer exit = null;
    /**
     * Keyed by each instruction's own source pc, so a pc can hold at most one instruction.
     */
    private final Map<Integer, CfgInstruction> instructions;

    public Cfg(final String name) {
        this.name = name;
        this.instructions = new HashMap<>();
    }

    public void setEntry(final int entry) {
        this.entry = entry;
    }

    /**
     * Unboxes the Integer field, so calling this before setEntry throws a NullPointerException.
     */
    public int getEntry() {
        return this.entry;
    }

    /**
     * Throws a NullPointerException if no Return instruction has been added yet.
     */
    public int getExit() {
        return this.exit;
    }

    /**
     * Returns the backing map itself, so changes made by a caller alter this graph directly.
     */
    public Map<Integer, CfgInstruction> getInstructions() { return instructions; }

    public CfgInstruction getInstruction(final int pc)
    {
        final CfgInstruction res = this.instructions.get(pc);
        // With assertions disabled, an unknown pc is not caught here and null is returned.
        assert res != null;
        return res;
    }

    /**
     * The new instruction's pc must be unused; a Return also becomes the exit, and a second Return
     * trips the assertion.
     */
    public void addCfgInstruction(final CfgInstruction cfgInstruction) {
        final int srcPc = cfgInstruction.getSrcPc();
        assert !instructions.containsKey(srcPc);
        instructions.put(srcPc, cfgInstruction);
        if (cfgInstruction instanceof CfgInstruction.Return) {
            assert exit == null;
            exit = srcPc;
        }
    }

    /**
     * Overwrites an existing pc; replacing a Return with another kind of instruction leaves the
     * exit field pointing at that pc.
     */
    public void replaceCfgInstruction(final CfgInstruction cfgInstruction) {
        final int srcPc = cfgInstruction.getSrcPc();
        assert instructions.containsKey(srcPc);
        instructions.put(srcPc, cfgInstruction);
        if (cfgInstruction instanceof CfgInstruction.Return) {
            assert exit == null;
            exit = srcPc;
        }
    }

    /**
     * Replace each call with assignments to callee arguments.
     * Keep callee function block as is but recursively modify it, too.
     */
    public void inlineCallAssignmentsRecursively() {
        // The call entries are collected into a set first because the loop adds instructions to
        // the map it would otherwise be iterating.
        final Set<Map.Entry<Integer, CfgInstruction>> calls = instructions.entrySet().stream().filter(e -> e.getValue() instanceof CfgInstruction.Call).collect(Collectors.toSet());

        for (Map.Entry<Integer, CfgInstruction> e : calls) {
            final int pc = e.getKey();
            CfgInstruction.Call call = (CfgInstruction.Call) e.getValue();

            // Rewrites the callee's own calls before this call is split, so nested function blocks
            // are handled depth first.
            call.getCallee().inlineCallAssignmentsRecursively();
            this.inlineCallAssinments(pc);
        }
    }

    /**
     * Replace each call with its target callee function block instruction sequence.
     * Modifies also instances of nested callee function block instances by inlining
     */
    public void inlineCallsRecursively() {
        final Set<Map.Entry<Integer, CfgInstruction>> calls = instructions.entrySet().stream().filter(e -> e.getValue() instanceof CfgInstruction.Call).collect(Collectors.toSet());

        for (Map.Entry<Integer, CfgInstruction> e : calls) {
            final int pc = e.getKey();
            CfgInstruction.Call call = (CfgInstruction.Call) e.getValue();

            // The callee is fully inlined first, so the instructions copied below contain no Call
            // left to expand.
            call.getCallee().inlineCallsRecursively();
            this.inlineCall(pc);
        }
    }

    /**
     * Example: max pc 10, call at pc 3 with two pre-assignments, one post-assignment and dstPc 4
     * gives 3: Skip to 11, 11 and 12: pre-assignments, 13: Call without parameters, 14:
     * post-assignment, 15: Skip to 4.
     */
    public void inlineCallAssinments(final int pcOfCall)
    {
        CfgInstruction instr = instructions.get(pcOfCall);
        assert instr != null;
        assert instr instanceof CfgInstruction.Call;
        CfgInstruction.Call call = (CfgInstruction.Call) instr;

        // New pcs start above the largest existing key, so they cannot collide with pcs already in
        // the map.
        Optional<Integer> maxPc = instructions.keySet().stream().reduce(Integer::max);
        assert maxPc.isPresent();
        int curMaxPc = maxPc.get();

        // Keeps the call's pc as the entry point so every edge that pointed at the call still
        // reaches the new sequence.
        replaceCfgInstruction(new CfgInstruction.Skip(pcOfCall, curMaxPc+1));

        // Add pre-assignments as sequence
        for (PlcIRInstruction.Assign irAsgn : call.preAssignments)
        {
            // Each assignment points at the next fresh pc, which forms a straight chain ending at
            // the parameterless Call.
            CfgInstruction.Assign asgn = new CfgInstruction.Assign(curMaxPc+1, irAsgn.getLhs(), irAsgn.getRhs(), curMaxPc+2);
            addCfgInstruction(asgn);
            curMaxPc++;
        }

        // Add the call without parameter assignments
        addCfgInstruction(new CfgInstruction.Call(curMaxPc+1, call.getCallee(), new Vector<>(), new Vector<>(), curMaxPc+2));
        curMaxPc++;

        // Add post-assignments as sequence
        for (PlcIRInstruction.Assign irAsgn : call.postAssignments)
        {
            CfgInstruction.Assign asgn = new CfgInstruction.Assign(curMaxPc+1, irAsgn.getLhs(), irAsgn.getRhs(), curMaxPc+2);
            addCfgInstruction(asgn);
            curMaxPc++;
        }

        // Add skip instruction to return to caller
        CfgInstruction.Skip gotoRetTarget = new CfgInstruction.Skip(curMaxPc+1, call.dstPc);
        addCfgInstruction(gotoRetTarget);
        curMaxPc++;
    }

    public void inlineCall(final int pcOfCall)
    {
        CfgInstruction instr = instructions.get(pcOfCall);
        assert instr != null;
        assert instr instanceof CfgInstruction.Call;
        CfgInstruction.Call call = (CfgInstruction.Call) instr;

        Optional<Integer> maxPc = instructions.keySet().stream().reduce(Integer::max);
        assert maxPc.isPresent();
        int curMaxPc = maxPc.get();

        // Update pc of each callee sub graph instruction
        Map<Integer, Integer> pcUpdates = new HashMap<>(call.getCallee().getInstructions().size());
        // Callee pcs are renumbered consecutively from the current maximum, e.g. callee pcs 0, 1,
        // 2 with max 10 map to 11, 12, 13 in key order.
        for (int calleePc: call.getCallee().getInstructions().keySet()) {
            pcUpdates.put(calleePc, ++curMaxPc);
        }

        // Create instruction based on re-mapped pc
        for (Map.Entry<Integer, CfgInstruction> e : call.getCallee().getInstructions().entrySet())
        {
            final int calleePc = e.getKey();
            final CfgInstruction calleeInstr = e.getValue();
            // Written straight into the map, bypassing addCfgInstruction, so the copied
            // instructions run neither the unused-pc assertion nor the exit update.
            instructions.put(pcUpdates.get(calleePc), calleeInstr.updatePc(pcUpdates));
        }

        // curMaxPc now equals the highest renumbered callee pc, so the pre-assignment chain begins
        // just above the copied body.
        replaceCfgInstruction(new CfgInstruction.Skip(pcOfCall, curMaxPc+1));

        // Add pre-assignments as sequence
        for (PlcIRInstruction.Assign irAsgn : call.preAssignments)
        {
            CfgInstruction.Assign asgn = new CfgInstruction.Assign(curMaxPc+1, irAsgn.getLhs(), irAsgn.getRhs(), curMaxPc+2);
            addCfgInstruction(asgn);
            curMaxPc++;
        }

        // Replace the call instruction with the inlined call instruction sequence
        CfgInstruction.Skip callReplacement = new CfgInstruction.Skip(curMaxPc+1, pcUpdates.get(call.getCallee().getEntry()));
        addCfgInstruction(callReplacement);
        curMaxPc++;

        // Connect return of call with subsequent instruction of call
        replaceCfgInstruction(new CfgInstruction.Skip(pcUpdates.get(call.getCallee().getExit()), curMaxPc+1));

        // Add post-assignments as sequence
        for (PlcIRInstruction.Assign irAsgn : call.postAssignments)
        {
            CfgInstruction.Assign asgn = new CfgInstruction.Assign(curMaxPc+1, irAsgn.getLhs(), irAsgn.getRhs(), curMaxPc+2);
            addCfgInstruction(asgn);
            curMaxPc++;
        }

        // Completed return to caller
        CfgInstruction.Skip returnReplacement = new CfgInstruction.Skip(curMaxPc+1, call.dstPc);
        addCfgInstruction(returnReplacement);
        curMaxPc++;
    }

    /**
     * Compute the topological ordering among all instructions in the subgraph
     * @return Mapping from instruction pc to ordering position
     */
    public Map<Integer, Integer> getTopologicalOrdering() {
        return new CfgTopologicalOrdering(this).getOrdering();
    }

    public void dump()
    {
        System.out.println("Subgraph: " + name);
        System.out.println("Entry: " + (entry != null? entry: "null"));
        System.out.println("Exit: " + (exit != null? exit: "null"));
        for (Map.Entry<Integer, CfgInstruction> e : instructions.entrySet()) {
            System.out.println("[" + e.getKey() + "] " + e.getValue());
        }
    }

    public String toDot() {
        StringBuilder s = new StringBuilder();
        s.append("digraph Main {\n");
        // Tracks emitted subgraph names so a callee reached through several calls is rendered only
        // once.
        Set<String> visitedSubgraphs = new HashSet<>();
        toDotSubgraph(s, visitedSubgraphs);
        s.append("}\n");
        return s.toString();
    }

    private String getDotId(final int pc, final String name) {
        // Node ids combine the subgraph name and pc; a minus sign is replaced because Graphviz ids
        // cannot contain it.
        return (name + "_"  + pc).replace("-", "_");
    }

    private void toDotSubgraph(StringBuilder s, Set<String> visited) {
        // Callers check the visited set before recursing, so reaching an already visited name here
        // means two subgraphs share a name.
        assert !visited.contains(name);
        visited.add(name);

        // Process subgraph of each call instruction
        instructions.values().forEach(instr -> {
            if (instr instanceof CfgInstruction.Call) {
                final CfgInstruction.Call call = (CfgInstruction.Call) instr;
                if (!visited.contains(call.getCallee().name)) {
                    call.getCallee().toDotSubgraph(s, visited);
                }
            }
        });

        s.append("subgraph cluster_"+name+"{\n");
        s.append("label=\"" + name + "\"\n");

        final Map<Integer, Integer> topoOrdering = getTopologicalOrdering();

        // List nodes
        for (Map.Entry<Integer, CfgInstruction> e : instructions.entrySet()) {
            int pc = e.getKey();
            CfgInstruction stmt = e.getValue();
            // Mark entry and exit node
            boolean ranked = false;
            // Both getEntry and getExit unbox their fields, so export requires an entry and a
            // Return to be set.
            if (pc == getEntry()) {
                s.append("{rank=source; ");
                ranked = true;
            } else if (pc == getExit()) {
                s.append("{rank=sink; ");
                ranked = true;
            }
            s.append(getDotId(pc, name));

            Vector<String> attributes = new Vector<>();
            attributes.add("label=\"" + "[" + pc + "] " + stmt + " (ord: " + topoOrdering.get(pc) + ")" + "\"");
            if (ranked) {
                attributes.add("shape=doublecircle");
            }
            s.append("[");
            s.append(String.join(", ", attributes));
            s.append("];");

            // Closes the rank group opened above for the entry or exit node.
            if (ranked)
                s.append("}");

            s.append("\n");
        }

        // List edges
        for (Map.Entry<Integer, CfgInstruction> e : instructions.entrySet()) {
            int pc = e.getKey();
            CfgInstruction stmt = e.getValue();
            if (stmt instanceof CfgInstruction.BasicCfgInstruction) {
                CfgInstruction.BasicCfgInstruction basicStmt = (CfgInstruction.BasicCfgInstruction)stmt;
                if (basicStmt instanceof CfgInstruction.Call) {
                    CfgInstruction.Call callStmt = (CfgInstruction.Call) basicStmt;

                    // Edge to return instruction of caller
                    s.append(getDotId(pc, name) + " -> " + getDotId(callStmt.dstPc, name));
                    s.append("[style=dashed]");
                    s.append(";\n");

                    // Select edge to entry node of callee
                    s.append(getDotId(pc, name) + " -> " + getDotId(callStmt.getCallee().getEntry(), callStmt.getCallee().name));
                    s.append("[label=\"" + stmt + "\",color=blue]");
                    s.append(";\n");

                    // Return edge from callee
                    s.append(getDotId(callStmt.getCallee().getExit(), callStmt.getCallee().name) + " -> " + getDotId(callStmt.dstPc, name));
                    s.append("[color=blue]");
                    s.append(";\n");

                } else {
                    // Non-call instruction
                    s.append(getDotId(pc, name) + " -> " + getDotId(basicStmt.dstPc, name));
                    s.append(";\n");
                }
            } else if (stmt instanceof CfgInstruction.Branch) {
                CfgInstruction.Branch branchStmt = (CfgInstruction.Branch)stmt;
                // Branch edges are coloured green for the true successor and red for the false
                // successor.
                s.append(getDotId(pc, name) + " -> " + getDotId(branchStmt.getDstPcTrue(), name));
                s.append("[color=green]");
                s.append(";\n");
                s.append(getDotId(pc, name) + " -> " + getDotId(branchStmt.getDstPcFalse(), name));
                s.append("[color=red]");
                s.append(";\n");
            }
        }
        s.append("}\n");
    }
}
