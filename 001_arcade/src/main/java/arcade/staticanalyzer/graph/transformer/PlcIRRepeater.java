package arcade.staticanalyzer.graph.transformer;

import arcade.staticanalyzer.graph.SAMarking;

import java.util.Map;
import java.util.TreeMap;

/**
 * Creates the repetition graph.
 * 
 */
public class PlcIRRepeater extends SAGraphTransformer
{

	@Override
	protected TransformGraph transform(TransformGraph graph)
	{
		/* Create a copy of the graph. Add a REPEAT edge from the
		 * exit to the entry of the new graph. Add a back edge from the exit of the new
		 * graph to the entry of the old graph.
		 */
		
		// Copy step
		// Map: vertex in old graph -> vertex in new graph
		Map<Integer, Integer> copies = new TreeMap<>();
		// The count is taken before copying, because addVertex raises maxIndex. Only the original
		// vertices 0..size-1 are copied.
		int size = graph.maxIndex;
		for (int i = 0; i < size; ++i)
		{
			copies.put(i, graph.addVertex());
		}
		for (int i = 0; i < size; ++i)
		{
			int source = i;
			// The original exit->entry cycle edge is copied too, as copyExit->copyEntry. It is
			// removed below. Copied edges take the instruction but not the marking.
			graph.forwardEdges.get(i).stream().forEach(he -> graph.addEdge(copies.get(source), copies.get(he.target), he.instructionWrapper));
		}
		
		int copyEntry = copies.get(graph.entry);
		int copyExit = copies.get(graph.exit);
		// Link exit -> new entry
		graph.addEdge(graph.exit, copyEntry, null, SAMarking.REPEAT);
		// Add back edge new exit -> entry
		graph.addEdge(copyExit, graph.entry, null);
		
		// Remove the former cycle edges of both copies
		graph.forwardEdges.get(graph.exit).removeIf(he -> he.target == graph.entry);
		// The new edges exit->copyEntry and copyExit->entry do not match these filters, so they
		// survive.
		graph.backwardEdges.get(graph.entry).removeIf(he -> he.target == graph.exit);
		graph.forwardEdges.get(copyExit).removeIf(he -> he.target == copyEntry);
		graph.backwardEdges.get(copyEntry).removeIf(he -> he.target == copyExit);

		// Change old exit vertex to the new exit
		graph.exit = copyExit; 

		// The entry stays the original one. Repeating this transform appends one more copy each
		// time.
		return graph;
	}

}
