package arcade.simulator.plc.st.smt.export;

import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAEdge;
import arcade.simulator.plc.st.smt.cfa.CFAInstruction;
import arcade.simulator.plc.st.smt.cfa.CFANode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class DotExporter {
    final PlcCfaHardware plc;
    /**
     * Caps the labels of non-call edges; zero or a negative value turns shortening off, since
     * limit only acts when its bound is above zero.
     */
    final int maxLabelLength;
    final boolean dropCallBackedge;
    final String output;

    public DotExporter(PlcCfaHardware plc) {
        this(plc, 0, false);
    }

    public DotExporter(PlcCfaHardware plc, boolean dropCallBackedge) {
        this(plc, 0, dropCallBackedge);
    }

    public DotExporter(PlcCfaHardware plc, int maxLabelLength, boolean dropCallBackedge) {
        this.plc = plc;
        this.maxLabelLength = maxLabelLength;
        this.dropCallBackedge = dropCallBackedge;
        // The text is computed eagerly, so export only writes it, and CFA changes made after
        // construction are not seen by this instance.
        output = toDot();
    }

    void export(String filePath) {
        // A leading "~" becomes the user's home directory, with backslashes turned into forward
        // slashes, so "~/dump/a.dot" resolves below the home directory.
        Path absPath = Paths
            .get(filePath.replaceFirst("^~", System.getProperty("user.home").replace("\\", "/")));
        try {
            // Parent directories are created first so writing into a fresh dump path works; any
            // I/O failure is rethrown unchecked.
            Files.createDirectories(absPath.toAbsolutePath().getParent());
            Files.write(absPath, output.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }

    private static String printableName(String name) {
        // Dots become underscores so qualified type names work as Graphviz graph and cluster
        // identifiers.
        return name.replace(".", "_");
    }

    private String toDot() {
        CFA mainCfa = plc.getTypeRepresentativeCFA(plc.getMain());
        String name = mainCfa.getOriginalFB().getType().getIdentifierName();

        StringBuilder bldr = new StringBuilder();

        bldr.append("digraph ");
        bldr.append(printableName(name));
        bldr.append(" {\n");

        toDotSubgraph(bldr, mainCfa, new HashSet<>());

        bldr.append("}");

        return bldr.toString();
    }

    private void toDotSubgraph(StringBuilder strBldr, CFA curCfa, Set<String> visitedTypes) {
        assert curCfa == plc.getTypeRepresentativeCFA(curCfa);
        String typeName = curCfa.getOriginalFB().getType().getIdentifierName();
        assert !visitedTypes.contains(typeName);
        visitedTypes.add(typeName);
        for (CFA callee : curCfa.getCallees()) {
            String calleeTypeName = callee.getOriginalFB().getType().getIdentifierName();
            // The visited check runs before recursing, so a type reached through several call
            // paths, or by a call back into itself, is emitted only once.
            if (visitedTypes.contains(calleeTypeName))
                continue;
            toDotSubgraph(strBldr, callee, visitedTypes);
        }
        // This cluster opens only after all callee clusters are finished, so those clusters sit
        // beside it rather than nested inside it.
        strBldr.append("subgraph cluster_" + printableName(typeName) + "{\n");
        strBldr.append("label=\"" + printableName(typeName) + "\";\n");
        for (CFANode node : curCfa.getNodes()) {
            boolean ranked = false;
            // Entry and exit nodes are wrapped in rank groups that pin them to the top and bottom
            // of the layout.
            if (node == curCfa.getEntryNode()) {
                strBldr.append("{rank=source; ");
                ranked = true;
            } else if (node == curCfa.getExitNode()) {
                strBldr.append("{rank=sink; ");
                ranked = true;
            }
            strBldr.append(node.getId());
            Vector<String> attributes = new Vector<>();
            if (node == curCfa.getEntryNode() || node == curCfa.getExitNode())
                attributes.add("shape=doublecircle");
            if (node.isError())
                attributes.add("color=red");
            strBldr.append("[");
            strBldr.append(String.join(",", attributes));
            strBldr.append("];");
            if (ranked)
                strBldr.append("}");
            strBldr.append("\n");
        }
        strBldr.append("\n");
        for (CFAEdge edge : curCfa.getEdges()) {
            if (edge.getInstr() instanceof CFAInstruction.Call) {
                CFAInstruction.Call call = (CFAInstruction.Call) edge.getInstr();
                strBldr.append(edge.getSrc().getId() + " -> " + edge.getDst().getId());
                strBldr.append("[style=dashed]");
                strBldr.append(";\n");

                CFA reprCallee = plc.getTypeRepresentativeCFA(call.getCallee());
                // Only representative CFAs are drawn, so every instance of a type points into the
                // same cluster.
                strBldr.append(edge.getSrc().getId() + " -> " + reprCallee.getEntryNode().getId());
                strBldr.append("[label=\"" + edge + "\",color=blue]");
                strBldr.append(";\n");
                if (!dropCallBackedge) {
                    strBldr.append(reprCallee.getExitNode() + " -> " + edge.getDst());
                    strBldr.append("[color=blue]");
                    strBldr.append(";\n");
                }
            } else {
                strBldr.append(edge.getSrc().getId() + " -> " + edge.getDst().getId());
                strBldr.append("[label=\"" + limit(edge.toString(), maxLabelLength) + "\"]");
                strBldr.append(";\n");
            }
        }
        strBldr.append("\n");
        strBldr.append("}\n");
    }

    /**
     * Keeps half the limit from each end around "...": limit 10 on a 25-character label gives the
     * first 5 and last 5 characters, 13 in all; an odd limit 7 keeps 3 and 3.
     */
    static String limit(String s, int limit) {
        if (limit > 0 && s.length() > limit)
            return s.substring(0, limit / 2) + "..." + s.substring(s.length() - limit / 2, s.length());
        return s;
    }
}
