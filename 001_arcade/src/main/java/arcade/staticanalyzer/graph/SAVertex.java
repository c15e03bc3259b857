package arcade.staticanalyzer.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * SAVertex represents graph vertices. A vertex has four possible types:
 * <p>
 * <ul>
 * <li>REGULAR: inner vertices that store instructions
 * <li>ENTRY/EXIT: (function) entry and exit vertices that do not store any
 * instructions
 * <li>RETURN: used in intraprocedural parts of interprocedural graphs to store
 * return value
 * </ul>
 */
public class SAVertex {
	public enum VERTEX_TYPE {
		EXIT, ENTRY, RETURN, REGULAR
	}

	/**
	 * Vertex identity: equals and hashCode use only this index, so two vertices with the same
	 * index are equal even if their edges differ.
	 */
	private final int index;

	// edges
	private final Map<SAVertex, SAEdge> incomingEdges;
	private final Map<SAVertex, SAEdge> outgoingEdges;

	private SABasicBlock bb;

	// type
	protected VERTEX_TYPE type;

	protected SAFunctionSubgraph function;

	private int priority;

	/**
	 * Set to true by setIsCall and never reset to false by this class.
	 */
	private boolean isCall;

	public SAVertex(int index, SABasicBlock initialBb) {
		this.incomingEdges = new HashMap<SAVertex, SAEdge>();
		this.outgoingEdges = new HashMap<SAVertex, SAEdge>();
		// Stays at Integer.MAX_VALUE until setPriority is called, and toString shows that raw
		// value.
		this.priority = Integer.MAX_VALUE;
		this.isCall = false;

		this.index = index;
		this.type = SAVertex.VERTEX_TYPE.REGULAR;

		this.bb = initialBb;
		// The vertex adds itself to its initial block, so a new vertex is never outside a basic
		// block.
		bb.appendMember(this);
	}

	public int getPriority() {
		return this.priority;
	}

	public int getId() {
		return index;
	}

	protected void setBasicBlock(SABasicBlock bb) {
		this.bb = bb;
	}

	/**
	 * Set the function that this vertex belongs to.
	 * 
	 * @param f
	 */
	protected void setFunction(SAFunctionSubgraph f) {
		this.function = f;
	}

	protected void setPriority(int priority) {
		this.priority = priority;
	}

	protected void setIsCall() {
		this.isCall = true;
	}

	public boolean isCall() {
		return this.isCall;
	}

	/**
	 * Get the function that this vertex belongs to.
	 * 
	 * @return SAFunctionSubgraph that this vertex belongs to
	 */
	public SAFunctionSubgraph getFunction() {
		return this.function;
	}

	public SABasicBlock getBasicBlock() {
		return this.bb;
	}

	public Set<SAFunctionSubgraph> getCalledFunctionGraphs() {
		Set<SAFunctionSubgraph> returnSet = new HashSet<SAFunctionSubgraph>();
		// A non-call vertex returns an empty set, even if it has ENTRY successors.
		if (!isCall) {
			return returnSet;
		}

		for (SAVertex v : getSuccessors()) {
			if (v.getType() == VERTEX_TYPE.ENTRY) {
				// Each ENTRY successor of a call vertex stands for one called function.
				returnSet.add(v.function);
			}
		}
		return returnSet;
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SAVertex)) {
			return false;
		}

		SAVertex v = (SAVertex) obj;

		if (index != v.index) {
			return false;
		}

		return true;
	}

	public VERTEX_TYPE getType() {
		return type;
	}

	/**
	 * Add an incoming edge.<br>
	 * This method should only be called by the SAGraph class so the edge
	 * assignment is consistent.
	 * 
	 * @param e
	 */
	protected boolean addIncomingEdge(SAEdge e) {
		// Edges whose target is another vertex are rejected and leave the map unchanged.
		if (e.getTarget() != this) {
			return false;
		}
		incomingEdges.put(e.getSource(), e);
		return true;
	}

	public Optional<SAEdge> getIncomingEdge(SAVertex predecessor) {
		if (incomingEdges.containsKey(predecessor)) {
			return Optional.of(incomingEdges.get(predecessor));
		}
		return Optional.empty();
	}

	/**
	 * Remove an incoming edge. This method should only be called for the purpose of restructuring the graph.
	 * 
	 * @param e
	 */
	protected void removeIncomingEdge(SAEdge e) {
		if (e.getTarget() != this) {
			return;
		}
		// Removing an edge that is not present does nothing.
		if (!incomingEdges.containsKey(e.getSource())) {
			return;
		}

		incomingEdges.remove(e.getSource());
	}

	/**
	 * Get all incoming edges.
	 * 
	 * @return unmodifiable collection of incoming edges
	 */
	public Collection<SAEdge> getIncomingEdges() {
		return Collections.unmodifiableCollection(incomingEdges.values());
	}

	/**
	 * Get all incoming edges from vertices of the same function.
	 * 
	 * @return collection of incoming edges
	 */
	public Collection<SAEdge> getLocalIncomingEdges() {
		// Needs function to be set first, because the filter checks membership in the function's
		// vertices.
		return incomingEdges.values().stream()
				.filter(e -> function.getVertices().contains(e.getSource()))
				.collect(Collectors.toSet());
	}

	/**
	 * An predecessor of this vertex is a vertex that has an outgoing edge to
	 * this one.
	 * 
	 * @return Set of predecessor vertices
	 */
	public Set<SAVertex> getPredecessors() {
		// This is a live key-set view of the edge map, not a copy.
		return incomingEdges.keySet();
	}

	/**
	 * An predecessor of this vertex is a vertex that has an outgoing edge to
	 * this one. Only vertices of the same function are considered.
	 * 
	 * @return Set of predecessor vertices
	 */
	public Set<SAVertex> getLocalPredecessors() {
		return incomingEdges.keySet().stream()
				.filter(v -> function.getVertices().contains(v))
				.collect(Collectors.toSet());
	}

	/**
	 * Check if given vertex is a predecessor of this one.
	 * 
	 * @param v
	 *            vertex to be checked
	 * @return true if given vertex is a predecessor of this one
	 */
	public boolean isSuccessorOf(SAVertex v) {
		return incomingEdges.containsKey(v);
	}

	/**
	 * Add an outgoing edge.<br>
	 * This method should only be called by the SAGraph class so the edge
	 * assignment is consistent.
	 * 
	 * @param e
	 */
	protected boolean addOutgoingEdge(SAEdge e) {
		if (e.getSource() != this) {
			return false;
		}
		outgoingEdges.put(e.getTarget(), e);
		return true;
	}

	public Optional<SAEdge> getOutgoingEdge(SAVertex successor) {
		if (outgoingEdges.containsKey(successor)) {
			return Optional.of(outgoingEdges.get(successor));
		}
		return Optional.empty();
	}

	/**
	 * Remove an outgoing edge. This method should only be called for the purpose of restructuring the graph.
	 * 
	 * @param e
	 */
	protected void removeOutgoingEdge(SAEdge e) {
		if (e.getSource() != this) {
			return;
		}
		if (!outgoingEdges.containsKey(e.getTarget())) {
			return;
		}

		outgoingEdges.remove(e.getTarget());
	}

	/**
	 * Get all outgoing edges.
	 * 
	 * @return unmodifiable collection of outgoing edges
	 */
	public Collection<SAEdge> getOutgoingEdges() {
		return Collections.unmodifiableCollection(outgoingEdges.values());
	}

	/**
	 * Get all outgoing edges to vertices of the same function.
	 * 
	 * @return collection of outgoing edges
	 */
	public Collection<SAEdge> getLocalOutgoingEdges() {
		return outgoingEdges.values().stream()
				.filter(e -> function.getVertices().contains(e.getTarget()))
				.collect(Collectors.toSet());
	}

	/**
	 * A successor of this vertex is a vertex this one has an outgoing edge to.
	 * 
	 * @return Set of successor vertices
	 */
	public Set<SAVertex> getSuccessors() {
		return outgoingEdges.keySet();
	}

	/**
	 * A successor of this vertex is a vertex this one has an outgoing edge to.
	 * Only vertices of the same function are considered.
	 * 
	 * @return Set of successor vertices
	 */
	public Set<SAVertex> getLocalSuccessors() {
		return outgoingEdges.keySet().stream()
				.filter(v -> function.getVertices().contains(v))
				.collect(Collectors.toSet());
	}

	/**
	 * Check if given vertex is a successor of this one.
	 * 
	 * @param v
	 *            vertex to be checked
	 * @return true if given vertex is a successor of this one
	 */
	public boolean isPredecessorOf(SAVertex v) {
		return outgoingEdges.containsKey(v);
	}

	/**
	 * Get the call vertex that corresponds to this RETURN vertex.<br>
	 * This method should only be called on vertices of type RETURN!
	 * 
	 * @return corresponding CALL vertex
	 */
	public SAVertex getCallVertex() {
		// The check runs only when assertions are enabled; otherwise any vertex type goes on to
		// the search.
		assert (type == VERTEX_TYPE.RETURN);

		// If several predecessors are calls, which one is returned depends on hash order.
		for (SAVertex pred : this.getPredecessors()) {
			if (pred.isCall()) {
				return pred;
			}
		}

		throw new AssertionError(
				"A RETURN vertex without a CALL predecessor should not be possible.");
	}

	/**
	 * Get the return vertex that corresponds to this CALL vertex.<br>
	 * This method should only be called on vertices for which isCall() returns
	 * true!
	 * 
	 * @return corresponding RETURN vertex
	 */
	public SAVertex getReturnVertex() {
		assert (isCall());
		// If several successors are RETURN vertices, which one is returned depends on hash order.
		for (SAVertex succ : this.getSuccessors()) {
			if (succ.getType() == VERTEX_TYPE.RETURN) {
				return succ;
			}
		}

		throw new AssertionError(
				"A CALL vertex without a RETURN successor should not be possible.");
	}

	@Override
	public String toString() {
		// The format is index-priority plus a type suffix; for example, index 3 with unset
		// priority prints "3-2147483647_EXIT".
		switch (type) {
		case EXIT:
			return index + "-" + priority + "_EXIT";
		case ENTRY:
			return index + "-" + priority + "_ENTRY";
		case RETURN:
			return index + "-" + priority + "_RETURN";
		case REGULAR:
		default:
			return index + "-" + priority;
		}
	}
}
