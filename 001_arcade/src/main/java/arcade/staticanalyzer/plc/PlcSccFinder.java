package arcade.staticanalyzer.plc;

import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.graph.transformer.SAGraphTransformer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Finds the strongly connected components of an SAGraph with the Tarjan of
 * SAGraphTransformer.TransformGraph, which ignores the edge from the main exit back to the main
 * entry.
 */
public class PlcSccFinder {

    private final SAGraph graph;

    public PlcSccFinder(SAGraph graph) {
        this.graph = graph;
    }

    /**
     * @return the SCCs in reverse topological order; every vertex is in exactly one of them.
     */
    public ArrayList<ArrayList<SAVertex>> executeTarjan() {
        Map<Integer, SAVertex> vertexById = new TreeMap<>();
        for (SAVertex v : graph.getVertices()) {
            vertexById.put(v.getId(), v);
        }

        ArrayList<ArrayList<SAVertex>> result = new ArrayList<>();
        for (Set<Integer> scc : SAGraphTransformer.TransformGraph.fromSAGraph(graph).sccs()) {
            ArrayList<SAVertex> component = new ArrayList<>();
            for (Integer id : scc) {
                component.add(vertexById.get(id));
            }
            result.add(component);
        }
        return result;
    }
}
