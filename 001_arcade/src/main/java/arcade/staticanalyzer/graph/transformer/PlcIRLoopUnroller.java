package arcade.staticanalyzer.graph.transformer;

import arcade.staticanalyzer.plc.PlcProgramWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Peels loops one iteration at a time. Each loop's back-edges are redirected to a copy of the
 * loop, and the copy is kept only while the solver finds a redirected edge can be taken.
 */
public class PlcIRLoopUnroller extends SAGraphTransformer {
    
    private PlcIRReachabilityBuilder reachability;
    
    public PlcIRLoopUnroller(PlcProgramWrapper prog) {
        reachability = new PlcIRReachabilityBuilder(prog);
    }
    
    /**
     * Drops every SCC of one vertex that has no self-edge.
     */
    private void removeTrivial(List<Set<Integer>> sccs, TransformGraph graph) {
        sccs.removeIf(scc -> scc.size() <= 1 && scc.stream()
                .noneMatch(v -> graph.forwardEdges.get(v).stream().anyMatch(he -> scc.contains(he.target))));
    }
    
    @Override
    public TransformGraph transform(TransformGraph graph) {
        List<Set<Integer>> sccs = graph.sccs();
        
        removeTrivial(sccs, graph);
        if(sccs.isEmpty()) return graph;
        
        outer: while(true) {
            
            if(sccs.isEmpty()) {
                return graph;
            }
            
            // Only the last SCC is handled. The list is recomputed after every change, and the
            // method returns only once it is empty.
            Set<Integer> scc = sccs.get(sccs.size() - 1);
            // Find the entry vertex of the loop
            Optional<Integer> opEntry = scc.stream().filter(v -> {
                // Is a merge vertex
                if(graph.backwardEdges.get(v).size() < 2) return false;
                // Get backwards edges from outside the scc
                return !graph.backwardEdges.get(v).stream().map(he -> he.target).allMatch(target -> scc.contains(target));
            }).findFirst();
            
            
            // The entry is a vertex with at least two predecessors, one of them outside the SCC;
            // if there is none, get() throws.
            Integer entry = opEntry.get();
            List<TransformGraph.Halfedge> innerPredecs = new ArrayList<>();
            graph.backwardEdges.get(entry).stream().filter(he -> scc.contains(he.target)).forEach(he -> innerPredecs.add(he));
            Map<Integer, Integer> copies = new TreeMap<>();
            
            // Create copy vertices
            for(Integer v : scc) {
                copies.put(v, graph.addVertex());
            }
            // Copy the edges within the loop onto the copy vertices
            for(Integer v : scc) {
                // This copy is made before the back-edges are removed, so the copied loop keeps
                // its own back-edge to the copied entry.
                graph.forwardEdges.get(v).stream().filter(he -> scc.contains(he.target))
                        .forEach(he -> graph.addEdge(copies.get(v), copies.get(he.target), he.instructionWrapper));
            }
            // Remove back-edges on entry to original loop
            graph.backwardEdges.get(entry).removeIf(he -> innerPredecs.contains(he));
            // Also drops the matching forward edges from each latch to the entry, so both edge
            // lists stay in step.
            innerPredecs.stream().forEach(he -> graph.forwardEdges.get(he.target).removeIf(he2 -> entry.equals(he2.target)));
            // Redirect the original back-edges to the copy of the entry vertex
            List<TransformGraph.Edge> newEdges = new ArrayList<>();
            for(TransformGraph.Halfedge e : innerPredecs) {
                TransformGraph.Edge ne = graph.addEdge(e.target, copies.get(entry), e.instructionWrapper);
                newEdges.add(ne);
            }
            
            // Check reachability of copy vertices
            boolean iterate = reachability.test(graph, newEdges);
            // If no redirected edge can be taken, those edges are removed and the SCCs are
            // recomputed without them.
            if(!iterate) {
                // Drop the unreachable edges and clean up the graph
                newEdges.stream().forEach(edge -> graph.removeEdge(edge));
                graph.clean();
                sccs = graph.sccs();
                removeTrivial(sccs, graph);
                continue outer;
            }
            
            // If iterating, add outside edges and retry
            Map<Integer, List<TransformGraph.Halfedge>> outerSuccs = new TreeMap<>();
            for(Integer v : scc) {
                outerSuccs.put(v, new ArrayList<>());
                // Edges to copy vertices are the redirected back-edges. Skipping them stops a copy
                // from gaining a second edge to the copied entry.
                graph.forwardEdges.get(v).stream().filter(he -> !scc.contains(he.target) && !copies.containsValue(he.target))
                        .forEach(he -> outerSuccs.get(v).add(he));
            }
            for(Map.Entry<Integer, List<TransformGraph.Halfedge>> kvp : outerSuccs.entrySet()) {
                for(TransformGraph.Halfedge he : kvp.getValue()) {
                    graph.addEdge(copies.get(kvp.getKey()), he.target, he.instructionWrapper);
                }
            }
            
            sccs = graph.sccs();
            removeTrivial(sccs, graph);
        }
    }
    
}
