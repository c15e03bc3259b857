/*
 * Represents one function block's part of a larger SAGraph, tracking which supergraph vertices
 * belong to it. Vertex and edge creation go through the supergraph, and new empty vertices are
 * added to this subgraph's vertex set and point back to it as their function. The constructor
 * creates the entry and exit vertices this way. Edges are not stored here but filtered from the
 * supergraph on demand, and calls are found by looking at entry edges whose source lies outside
 * the vertex set.
 */
package arcade.staticanalyzer.graph;

import arcade.simulator.plc.PlcVariable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SAFunctionSubgraph {
	private final SAGraph supergraph;

	public static class EdgeFilter implements Predicate<SAEdge> {

		private final Set<SAVertex> subgraphVertices;

		public EdgeFilter(Set<SAVertex> subgraphVertices) {
			this.subgraphVertices = subgraphVertices;
		}

		@Override
		public boolean test(SAEdge t) {
			// An edge belongs to the subgraph only when both endpoints are members, so call and
			// return edges crossing functions are excluded.
			if(subgraphVertices.contains(t.getSource()) && subgraphVertices.contains(t.getTarget())) return true;
			return false;
		}
	}


	private final Set<SAVertex> subgraphVertices = new HashSet<>();

	private final SAVertex entry;

	private final SAVertex exit;

	private final int id;

	private final PlcVariable.FunctionBlock fb;

	/**
	 * Creates the subgraph together with new entry and exit vertices in the supergraph.
	 *
	 * @param supergraph the supergraph this subgraph is a subgraph of.
	 * @param id the id of this subgraph.
	 * @param fb the function block this subgraph belongs to.
	 */
	public SAFunctionSubgraph(SAGraph supergraph, int id, PlcVariable.FunctionBlock fb) {
		this.supergraph = supergraph;

		// Created through createEmptyVertex so the entry and exit join the vertex set and record
		// this subgraph as their function.
		this.entry = createEmptyVertex();
		this.entry.type = SAVertex.VERTEX_TYPE.ENTRY;

		this.exit = createEmptyVertex();
		this.exit.type = SAVertex.VERTEX_TYPE.EXIT;

		this.id = id;
		this.fb = fb;
	}

	public PlcVariable.FunctionBlock getFb() {
		return this.fb;
	}

	public int getId() {
		return this.id;
	}


	public SAVertex createEmptyVertex() {
		final SAVertex v = supergraph.createEmptyVertex();
		subgraphVertices.add(v);
		v.setFunction(this);
		return v;
	}


	public SAVertex getEntry() {
		return entry;
	}


	public SAVertex getExit() {
		return exit;
	}


	public SAEdge createEdge(SAVertex source, SAVertex target) {
		return supergraph.createEdge(source, target);
	}




	public Collection<SAVertex> getVertices() {
		return Collections.unmodifiableCollection(subgraphVertices);
	}

	public Collection<SAEdge> getEdges() {
		// Rebuilt on every call by scanning all supergraph edges; the result is a fresh set.
		return supergraph.getEdges().stream().filter(new EdgeFilter(subgraphVertices)).collect(Collectors.toSet());
	}

	public SAEdge getEdgeById(int id)  {
		SAEdge e = supergraph.getEdgeById(id);
		// Only the target is checked, so a call edge entering this entry is returned while a
		// return edge leaving this exit gives null.
		if(e != null && !subgraphVertices.contains(e.getTarget())) return null;
		return e;
	}


	public SAVertex createIntermediateSuccessor(SAEdge e) {
		final SAVertex v = supergraph.createIntermediateSuccessor(e);
		subgraphVertices.add(v);
		return v;
	}


	public SAFunctionSubgraph createNewFunctionSubgraph(PlcVariable.FunctionBlock fb) {
		return supergraph.createNewFunctionSubgraph(fb);
	}

	public Set<SAEdge> getCallEdges() {
		// Incoming entry edges from vertices outside this subgraph are the call edges from
		// callers.
		return entry.getIncomingEdges()
				.stream()
				.filter(e -> !subgraphVertices.contains(e.getSource()))
				.collect(Collectors.toSet());
	}

	public Set<SAFunctionSubgraph> getCallers() {
		return entry.getIncomingEdges()
				.stream()
				.filter(e -> !subgraphVertices.contains(e.getSource()))
				.map(e -> e.getSource().getFunction())
				.collect(Collectors.toSet());
	}

	public Set<SAFunctionSubgraph> getCallees() {
		// Collects, over every call vertex in the subgraph, the function subgraphs it calls;
		// duplicates collapse in the set.
		return subgraphVertices.stream()
				.filter(SAVertex::isCall)
				.map(SAVertex::getCalledFunctionGraphs)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	public SAGraph getSupergraph() {
		return this.supergraph;
	}

	@Override
	public String toString() {
		return entry + "--> " + exit;
	}


}
