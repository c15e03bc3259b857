/*
 * Provides a mutable adjacency-list copy of an SA graph that subclasses rewrite between two
 * conversions. The public transform converts an SAGraph into a TransformGraph, hands it to the
 * subclass's abstract transform, and converts the result back into a new SAGraph. TransformGraph
 * numbers vertices 0..maxIndex-1 and keeps every edge twice, once in the source's forward list and
 * once in the target's backward list, so edits must update both maps together. It also offers
 * Tarjan's strongly connected components, vertex and edge removal that keeps indices contiguous,
 * and a clean pass that drops dead-end and unreachable vertices.
 */
package arcade.staticanalyzer.graph.transformer;

import arcade.simulator.plc.PlcVariable;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAMarking;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Generic Abstract Class for transforming SA Graphs
 * 
 */
public abstract class SAGraphTransformer
{
	/**
	 * Working graph; entry and exit are vertex indices, and main is the function block handed to
	 * the rebuilt SAGraph.
	 */
	public static class TransformGraph
	{
		/**
		 * One end of an edge stored in a vertex's list: in a forward list target is the successor,
		 * in a backward list target holds the predecessor.
		 */
		public static class Halfedge
		{
			public Integer target;
			public SAEdge.InstructionWrapper instructionWrapper;
			public SAMarking marking;
			/**
			 * Set by fromSAGraph for edges from exit to entry; every other constructor call shown
			 * passes false, and sccs skips edges carrying it.
			 */
			boolean isCycleEdge;
			
			public Halfedge(Integer target, SAEdge.InstructionWrapper instructionWrapper, boolean isCycleEdge)
			{
				this.target = target;
				this.instructionWrapper = instructionWrapper;
				this.isCycleEdge = isCycleEdge;
			}
			
			public Halfedge(Integer target, SAEdge.InstructionWrapper instructionWrapper, boolean isCycleEdge, SAMarking marking)
			{
				this.target = target;
				this.instructionWrapper = instructionWrapper;
				this.isCycleEdge = isCycleEdge;
				this.marking = marking;
			}
			
			public String toString()
			{
				return target + "";
			}
		}
		
		public static class Edge
		{
			public Integer source;
			public Integer target;
			SAEdge.InstructionWrapper instructionWrapper;
			public SAMarking marking;
			
			public Edge(Integer source, Integer target, SAEdge.InstructionWrapper instructionWrapper)
			{
				this.source = source;
				this.target = target;
				this.instructionWrapper = instructionWrapper;
			}
			
			public Edge(Integer source, Integer target, SAEdge.InstructionWrapper instructionWrapper, SAMarking marking)
			{
				this.source = source;
				this.target = target;
				this.instructionWrapper = instructionWrapper;
				this.marking = marking;
			}
			
			/**
			 * Half-edges produced here never carry the cycle flag.
			 */
			public Halfedge forward()
			{
				return new Halfedge(target, instructionWrapper, false, marking);
			}
			
			public Halfedge backward()
			{
				return new Halfedge(source, instructionWrapper, false, marking);
			}
			
			public String toString()
			{
				return "(" + source + ", " + target + ")";
			}
		}
		
		/**
		 * Vertex count and next free index; ids are taken to run from 0 to maxIndex - 1, which
		 * toSAGraph, sccs and clean rely on when they loop by index.
		 */
		int maxIndex = -1;
		Map<Integer, List<Halfedge>> forwardEdges = new TreeMap<Integer, List<Halfedge>>();
		Map<Integer, List<Halfedge>> backwardEdges = new TreeMap<Integer, List<Halfedge>>();
		int entry;
		int exit;
		PlcVariable.FunctionBlock main;
		
		public static TransformGraph fromSAGraph(SAGraph graph)
		{
			TransformGraph tg = new TransformGraph();
			tg.main = graph.getMain().getFb();
			// Vertex ids are used directly as indices, so the SAGraph's ids must be 0..n-1 for the
			// maps and maxIndex to line up.
			tg.maxIndex = graph.getVertices().size();
			tg.entry = graph.getMain().getEntry().getId();
			tg.exit = graph.getMain().getExit().getId();
			for (SAVertex v : graph.getVertices())
			{
				tg.forwardEdges.put(v.getId(), v.getOutgoingEdges().stream().map(e -> {
					if(e.hasMarking()) {
						// An edge counts as a cycle edge when it runs from the main exit to the
						// main entry; the marking is copied only when the source edge has one.
						return new Halfedge(e.getTarget().getId(), e.getInstructionWrapper(), e.getTarget().getId() == tg.entry && e.getSource().getId() == tg.exit, e.getMarking());
					}
					return new Halfedge(e.getTarget().getId(), e.getInstructionWrapper(), e.getTarget().getId() == tg.entry && e.getSource().getId() == tg.exit);
				}).collect(Collectors.toList()));
				// The backward list stores the predecessor id as target, with the same cycle test.
				tg.backwardEdges.put(v.getId(), v.getIncomingEdges().stream().map(e -> {
					if(e.hasMarking()) {
						return new Halfedge(e.getSource().getId(), e.getInstructionWrapper(), e.getTarget().getId() == tg.entry && e.getSource().getId() == tg.exit, e.getMarking());
					}
					return new Halfedge(e.getSource().getId(), e.getInstructionWrapper(), e.getTarget().getId() == tg.entry && e.getSource().getId() == tg.exit);
				}).collect(Collectors.toList()));
			}
			return tg;
		}
		
		/**
		 * Builds a fresh graph: indices entry and exit map to the new main subgraph's entry and
		 * exit vertices, and every other index gets an empty vertex.
		 */
		public SAGraph toSAGraph()
		{
			SAGraph graph = new SAGraph(main);
			SAFunctionSubgraph mainFS = graph.getMain();
			Map<Integer, SAVertex> verts = new TreeMap<Integer, SAVertex>();
			for (int i = 0; i < maxIndex; ++i)
			{
				if(i == entry)
					verts.put(i, mainFS.getEntry());
				else if(i == exit)
					verts.put(i, mainFS.getExit());
				else
					verts.put(i, mainFS.createEmptyVertex());
			}
			// Edges are recreated from the forward lists alone, so backward lists and the cycle
			// flag do not reach the result; null markings are left unset.
			for (Map.Entry<Integer, List<Halfedge>> kvp : forwardEdges.entrySet())
				for (Halfedge e : kvp.getValue())
				{
					SAEdge edge = mainFS.createEdge(verts.get(kvp.getKey()), verts.get(e.target));
					edge.setInstruction(e.instructionWrapper);
					if(e.marking != null)
						edge.setMarking(e.marking);
				}
			return graph;
		}
		
		/**
		 * Adds a new vertex and returns the index.
		 * @return
		 * 	Index id of new vertex.
		 */
		public int addVertex()
		{
			// Post-increment hands out the old count as the new index, e.g. with vertices 0..4 the
			// new one gets index 5 and maxIndex becomes 6.
			int idx = maxIndex++;
			forwardEdges.put(idx, new ArrayList<>());
			backwardEdges.put(idx, new ArrayList<>());
			return idx;
		}
		/**
		 * Adds a new edge.
		 * @param source
		 * 	Source vertex.
		 * @param target
		 * 	Target vertex.
		 */
		public Edge addEdge(int source, int target, SAEdge.InstructionWrapper wrapper)
		{
			// Both half-edges are added so forward and backward lists stay mirrored; the returned
			// Edge is a separate description, not a handle into the lists.
			forwardEdges.get(source).add(new Halfedge(target, wrapper, false));
			backwardEdges.get(target).add(new Halfedge(source, wrapper, false));
			return new Edge(source, target, wrapper);
		}
		public Edge addEdge(int source, int target, SAEdge.InstructionWrapper wrapper, SAMarking marking)
		{
			forwardEdges.get(source).add(new Halfedge(target, wrapper, false, marking));
			backwardEdges.get(target).add(new Halfedge(source, wrapper, false, marking));
			return new Edge(source, target, wrapper, marking);
		}
		/**
		 * Removes an edge from the graph.
		 * @param e
		 * 	Edge to remove
		 */
		public void removeEdge(Edge e)
		{
			// Matching is by endpoint only, so every parallel edge between the two vertices is
			// removed regardless of instruction or marking.
			forwardEdges.get(e.source).removeIf(he -> he.target.equals(e.target));
			backwardEdges.get(e.target).removeIf(he -> he.target.equals(e.source));
		}
		/**
		 * State for one run of Tarjan's algorithm: vIndex is discovery order, and vLowLink is the
		 * smallest discovery index reachable while still on stack S.
		 */
		private class TarjanContext
		{
			int index = 0;
			Stack<Integer> S = new Stack<>();
			List<Set<Integer>> sccs = new ArrayList<>();
			Map<Integer, Integer> vIndex = new TreeMap<>();
			Map<Integer, Integer> vLowLink = new TreeMap<>();
			
			/**
			 * Provides the context for the recursive Strong Connect
			 * function used in Tarjan's SCC algorithm.
			 * @param v
			 * 	Vertex of interest.
			 */
			void strongConnect(int v)
			{
				vIndex.put(v, index);
				vLowLink.put(v, index);
				index++;
				S.push(v);
				
				for (Halfedge e : forwardEdges.get(v)) {
					if(e.isCycleEdge) {
						continue; // skip cycle edges
					}
					Integer w = e.target;
					if(!vIndex.containsKey(w)) {
						strongConnect(w);
						vLowLink.put(v, Math.min(vLowLink.get(v), vLowLink.get(w)));
					} else if(S.contains(w)) {
						vLowLink.put(v, Math.min(vLowLink.get(v), vIndex.get(w)));
					}
				}
				
				// v is the root of a component when its lowlink equals its own index; everything
				// above it on the stack is popped into that set.
				if(vLowLink.get(v).equals(vIndex.get(v))) {
					Set<Integer> scc = new TreeSet<Integer>();
					sccs.add(scc);
					int w;
					do {
						w = S.pop();
						scc.add(w);
					} while(v != w);
				}
			}
		}
		
		/**
		 * Starts a search from each unvisited index in ascending order; Tarjan's algorithm emits
		 * components in reverse topological order of the condensed graph.
		 */
		public List<Set<Integer>> sccs()
		{
			TarjanContext ctx = new TarjanContext();
			for (int i = 0; i < maxIndex; ++i)
				if(!ctx.vIndex.containsKey(i))
					ctx.strongConnect(i);
			return ctx.sccs;
		}
		
		/**
		 * Removes a vertex from the graph. Requires processing the
		 * adjacency list structure. The vertex indices are kept
		 * contiguous: the last vertex takes over the freed index.
		 * @param index
		 * 	Candidate vertex to remove from the graph.
		 */
		public void removeVertex(int index)
		{
			// Example: with maxIndex 5, removing 1 moves vertex 4 to index 1 and maxIndex becomes
			// 4, so any index a caller holds for the last vertex no longer points to it.
			int replacementIndex = maxIndex - 1;
			
			forwardEdges.get(index).stream().map(he -> he.target).forEach(t -> {
				boolean rem = backwardEdges.get(t).removeIf(he -> he.target.equals(index));
				// Each neighbour must hold the mirrored half-edge; the assert checks this only
				// when assertions are enabled.
				assert rem;
			});
			backwardEdges.get(index).stream().map(he -> he.target).forEach(t -> {
				boolean rem = forwardEdges.get(t).removeIf(he -> he.target.equals(index));
				assert rem;
			});
			
			// Removing the last index needs no renumbering.
			if(index == replacementIndex) {
				forwardEdges.remove(replacementIndex);
				backwardEdges.remove(replacementIndex);
				maxIndex--;
				return;
			}
			
			// The last vertex moves into the freed index, and its neighbours' half-edges are
			// renumbered from replacementIndex to index. Entry and exit follow the moved vertex
			// when it is one of them.
			if(entry == replacementIndex)
				entry = index;
			if(exit == replacementIndex)
				exit = index;
			forwardEdges.put(index, forwardEdges.get(replacementIndex));
			backwardEdges.put(index, backwardEdges.get(replacementIndex));
			forwardEdges.remove(replacementIndex);
			backwardEdges.remove(replacementIndex);
			// Each neighbour's half-edge pointing back at the moved vertex is retargeted to index;
			// the moved lists themselves point at neighbours, so their targets stay as they are.
			forwardEdges.get(index).stream().map(he -> he.target).forEach(t -> backwardEdges.get(t).stream().filter(he -> he.target == replacementIndex).forEach(he -> he.target = index));
			backwardEdges.get(index).stream().map(he -> he.target).forEach(t -> forwardEdges.get(t).stream().filter(he -> he.target == replacementIndex).forEach(he -> he.target = index));
			maxIndex--;
		}
		/**
		 * Removes vertices with no successor or no predecessor, then every vertex not reachable
		 * from entry.
		 */
		public void clean()
		{
			int size = -1;
			// Repeats until a pass removes nothing, since deleting a vertex can leave its
			// neighbours without edges on one side.
			while (size != maxIndex)
			{
				size = maxIndex;
				for (int i = 0; i < maxIndex; ++i)
					if(forwardEdges.get(i).isEmpty() || backwardEdges.get(i).isEmpty())
					{
						removeVertex(i);
						// removeVertex moved the last vertex into i, so i is examined again.
						i--;
					}
			}
			Set<Integer> reachables = new TreeSet<>();
			Stack<Integer> stack = new Stack<>();
			// Iterative depth-first search over forward edges; a vertex's successors are pushed
			// only the first time it enters reachables.
			stack.push(entry);
			while (!stack.empty())
			{
				Integer top = stack.pop();
				boolean newElement = reachables.add(top);
				if(newElement)
					forwardEdges.get(top).stream().map(he -> he.target).forEach(next -> stack.push(next));
			}
			for (int i = 0; i < maxIndex; ++i)
				if(!reachables.contains(i))
				{
					// Captured before removal because removeVertex shrinks maxIndex; if that last
					// vertex was reachable, its mark moves to i, the index it now occupies.
					int lastIndex = maxIndex - 1;
					removeVertex(i);
					if(reachables.contains(lastIndex))
					{
						reachables.remove(lastIndex);
						reachables.add(i);
					}
					i--;
				}
		}
	}
	
	/**
	 * Subclasses may edit the given graph in place or build another; the returned graph is the one
	 * converted back.
	 */
	protected abstract TransformGraph transform(TransformGraph graph);
	
	/**
	 * Transforms the SAGraph as per the subclass.
	 * @param saGraph
	 * 	Graph to transform.
	 * @return
	 * 	Transformed graph.
	 */
	public SAGraph transform(SAGraph saGraph)
	{
		return transform(TransformGraph.fromSAGraph(saGraph)).toSAGraph();
	}
}
