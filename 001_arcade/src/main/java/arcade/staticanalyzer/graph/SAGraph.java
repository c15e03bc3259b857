package arcade.staticanalyzer.graph;

import arcade.simulator.plc.PlcVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stores a graph representation of a PLC program and its subfunctions. Has
 * SAFunctionSubgraph objects that can be connected by CALL and RETURN edges to
 * other SAFunctionSubgraph objects.
 */
public class SAGraph {
	private final SAFunctionSubgraph main;

	public static class BasicBlockComparator implements
			Comparator<SABasicBlock> {
		@Override
		public int compare(SABasicBlock o1, SABasicBlock o2) {
			// Sorts basic blocks by ascending priority of their first vertex.
			return (o1.getFirst().getPriority() - o2.getFirst().getPriority());
		}
	}

	public static class EdgeComparator implements Comparator<SAEdge> {
		@Override
		public int compare(SAEdge o1, SAEdge o2) {
			// Sorts edges by source priority, and breaks ties by target priority.
			return (o1.getSource().getPriority() - o2.getSource().getPriority()) == 0 ? (o1
					.getTarget().getPriority() - o2.getTarget().getPriority())
					: (o1.getSource().getPriority() - o2.getSource()
							.getPriority());
		}
	}

	public static class VertexComparator implements Comparator<SAVertex> {
		@Override
		public int compare(SAVertex arg0, SAVertex arg1) {
			return (arg0.getPriority() - arg1.getPriority());
		}
	}

	private final List<SAVertex> vertices;

	private final Map<Integer, SAEdge> edges;

	private final Set<SAFunctionSubgraph> functions;

	private final Set<SABasicBlock> basicBlocks;

	/* state values used when creating edges */
	private int id;
	private int maxEdgeId;

	/**
	 * Creates a new SAGraph with one {@link SAFunctionSubgraph} for the given
	 * function block.
	 * 
	 * @param mainFunctionBlock
	 *            function block which is assigned to the
	 *            {@link SAFunctionSubgraph} which will be created in the
	 *            SAGraph.
	 */
	public SAGraph(PlcVariable.FunctionBlock mainFunctionBlock) {
		this.vertices = new ArrayList<SAVertex>();
		this.edges = new HashMap<Integer, SAEdge>();
		this.basicBlocks = new HashSet<SABasicBlock>();
		this.functions = new HashSet<SAFunctionSubgraph>();
		this.maxEdgeId = 0;
		this.id = -1;

		this.main = createNewFunctionSubgraph(mainFunctionBlock);
	}

	public SAFunctionSubgraph getMain() {
		return this.main;
	}

	public SAVertex createEmptyVertex() {
		SABasicBlock bb = new SABasicBlock();
		// The new vertex's index equals its position in vertices, so getId() matches the list
		// index.
		SAVertex v = new SAVertex(vertices.size(), bb);
		vertices.add(v);
		basicBlocks.add(bb);
		return v;
	}

	public SAEdge createEdge(SAVertex source, SAVertex target) {

		// if edge already exists (only one edge (i.e. jump) can exist between
		// two vertices), return it
		if (source.isPredecessorOf(target)) {
			// Vertices key their edges by neighbour, so at most one edge exists per ordered pair
			// and the existing one is reused.
			return source.getOutgoingEdge(target).get();
		}

		// use a preset id (see createIntermediateSuccessor) or the next free one
		if (id == -1) {
			// The fresh id takes the counter's current value: the first edge gets 0 and maxEdgeId
			// becomes 1.
			id = maxEdgeId++;
		}

		SAEdge e = new SAEdge(source, target, id);
		// The preset id is cleared after one edge, so only the first edge created after
		// createIntermediateSuccessor reuses it.
		this.id = -1;

		this.edges.put(e.getId(), e);

		source.addOutgoingEdge(e);
		target.addIncomingEdge(e);

		SABasicBlock sourceBB = source.getBasicBlock();
		SABasicBlock targetBB = target.getBasicBlock();

		// edges into the entry of main do not change the basic blocks
		if (this.main.getEntry() == target) {
			return e;
		}

		// a back edge from the last to the first vertex of the same bb does
		// not change the basic blocks
		if (sourceBB == targetBB && source == sourceBB.getLast()
				&& target == sourceBB.getFirst()) {
			return e;
		}

		// if edge is a non-jump edge, i.e. an edge that goes
		// from a vertex with one successor to a vertex with a single
		// predecessor, append the target bb to the source bb. also delete the
		// appended bb from the orginizer data structure "basicBlocks"
		if (source.getOutgoingEdges().size() == 1
				&& target.getIncomingEdges().size() == 1) {
			sourceBB.appendBasicBlock(targetBB);
			this.basicBlocks.remove(targetBB);
		} else {
			// otherwise, check whether we split the source bb. if so, the old
			// source bb is now in the first part, and the new bb (from after
			// splitting) is equivalent to the target bb.
			if (source.getOutgoingEdges().size() == 2) {
				// A second successor ends the source's block, so the block is cut after the
				// source.
				SABasicBlock newBB = sourceBB.splitAfter(source);
				// if the new part is empty, don't add it to basicBlocks
				if (!newBB.getMembers().isEmpty()) {
					this.basicBlocks.add(newBB);
				}
				// if the remaining part is empty, remove sourceBB from
				// basicBlocks
				if (sourceBB.getMembers().isEmpty()) {
					this.basicBlocks.remove(sourceBB);
				}
			}
			// A second predecessor makes the target a join point, so its block is cut before the
			// target.
			if (target.getIncomingEdges().size() == 2) {
				// split target
				SABasicBlock newBB = targetBB.splitBefore(target);
				if (!newBB.getMembers().isEmpty()) {
					this.basicBlocks.add(newBB);
				}
				if (targetBB.getMembers().isEmpty()) {
					this.basicBlocks.remove(targetBB);
				}
			}
		}
		return e;
	}

	public Collection<SAVertex> getVertices() {
		return java.util.Collections.unmodifiableCollection(vertices);
	}

	public Collection<SAEdge> getEdges() {
		return Collections.unmodifiableCollection(edges.values());
	}

	public Collection<SABasicBlock> getAllBasicBlocks() {
		// This is the live set, not a copy.
		return this.basicBlocks;
	}

	public SAEdge getEdgeById(int id) {
		if (!this.edges.containsKey(id)) {
			return null;
		}
		return this.edges.get(id);
	}

	public SAFunctionSubgraph createNewFunctionSubgraph(
			PlcVariable.FunctionBlock fb) {
		SAFunctionSubgraph s = new SAFunctionSubgraph(this,
				this.functions.size(), fb);
		this.functions.add(s);
		return s;
	}

	public Collection<SAFunctionSubgraph> getFunctions() {
		// Returns a copy, so callers cannot add to or remove from the graph's functions.
		return this.functions.stream().collect(Collectors.toSet());
	}

	public SAVertex createIntermediateSuccessor(SAEdge e) {
		SAVertex source = e.getSource();
		SAVertex target = e.getTarget();
		SAVertex intermediate = createEmptyVertex();
		intermediate.setFunction(source.getFunction());

		// The source-to-intermediate edge keeps e's id, and the intermediate-to-target edge gets a
		// fresh one.
		id = e.getId();
		// delete original edge
		source.removeOutgoingEdge(e);
		target.removeIncomingEdge(e);
		this.edges.remove(e.getId());

		// create two new edges
		SAEdge sourceEdge = createEdge(source, intermediate);
		sourceEdge.setInstruction(e.getInstructionWrapper());
		createEdge(intermediate, target);

		// return the new vertex
		return intermediate;
	}

	/**
	 * @return Returns a .dot representation of the CFG, e.g. to draw it using
	 *         graphwiz.
	 */
	public String graphToDot() {
		String dot = "digraph g { \n";
		for (SAEdge e : this.edges.values()) {
			dot += "\"V" + e.getSource() + "\" -> \"V" + e.getTarget()
					+ "\" [label=\"" + e.toString() + "\"];\n";
		}
		dot += "}";
		return dot;
	}

	/**
	 * @return Returns a .dot representation of the basic block graph, e.g. to
	 *         draw it using graphwiz.
	 */
	public String basicBlocktoDot() {
		String dot = "digraph g { \n";
		for (SABasicBlock bb : this.basicBlocks) {
			for (SABasicBlock bbSucc : bb.getSuccessors()) {
				dot += "\"" + bb + "\" -> \"" + bbSucc + "\";\n";
			}
		}
		dot += "}";
		return dot;
	}
}
