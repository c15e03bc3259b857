/*
 * Stores per-vertex results for the supergraph: flow and control dependencies, dominator and
 * post-dominator links, and the results of the live-variable, reaching-definitions and two
 * abstract-domain passes. Map-based results are keyed by the vertex object. Array-based results
 * are indexed by vertex id, in arrays sized once from the graph at construction. toString walks
 * the id range and prints the non-null array entries of each vertex.
 */
package arcade.staticanalyzer.datastructures;

import arcade.errors.ShouldNotBeReachableError;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Class to store the analysis results for vertices of the supergraph. */
public class VertexResult {

	private Map<SAVertex, Set<SAVertex>> pdgFlowDependencies;
	private Map<SAVertex, Set<SAVertex>> pdgControlDependencies;

	/**
	 * Each vertex maps to a single vertex. setDominator and setPostDominator replace these maps
	 * with the caller's maps instead of merging into them.
	 */
	private Map<SAVertex, SAVertex> dominator;
	private Map<SAVertex, SAVertex> postDominator;

	private LvaLatticeElementSymbolic[] liveVariableAnalysisResults;
	private RdaLatticeElement[] reachingDefinitionsAnalysisResults;
	private AbstractionState[] abstractDomainAnalysisResult;
	private AbstractionState[] abstractDomainAnalaysisResultSecondIteration;

	public VertexResult(SAGraph sg) {
		// Starting at Integer.MIN_VALUE lets negative ids take part in the max. The empty check
		// ensures at least one real id replaces it before the increment.
		int maxid = Integer.MIN_VALUE;
		Collection<SAVertex> vertices = sg.getVertices();
		if (vertices.size() == 0) {
			throw new ShouldNotBeReachableError("Supergraph without vertices should not be reachable");
		}
		for (SAVertex v : vertices) {
			maxid = Math.max(maxid, v.getId());
		}
		// Length is the largest id plus one: ids 0, 5 and 7 give length 8, and the slots for
		// unused ids stay null.
		maxid++;
		this.pdgFlowDependencies = new HashMap<SAVertex, Set<SAVertex>>();
		this.pdgControlDependencies = new HashMap<SAVertex, Set<SAVertex>>();
		this.liveVariableAnalysisResults = new LvaLatticeElementSymbolic[maxid];
		this.reachingDefinitionsAnalysisResults = new RdaLatticeElement[maxid];
		this.abstractDomainAnalysisResult = new AbstractionState[maxid];
		this.abstractDomainAnalaysisResultSecondIteration = new AbstractionState[maxid];

		this.dominator = new HashMap<SAVertex, SAVertex>();
		this.postDominator = new HashMap<SAVertex, SAVertex>();
	}

	public void setPdgFlowDepenendencies(SAVertex v, Set<SAVertex> dependencies) {
		this.pdgFlowDependencies.put(v, dependencies);
	}

	/**
	 * HashMap.get returns null for a vertex whose dependencies were never stored.
	 */
	public Set<SAVertex> getPdgFlowDepenendencies(SAVertex v) {
		return this.pdgFlowDependencies.get(v);
	}

	public void setPdgControlDepenendencies(SAVertex v, Set<SAVertex> dependencies) {
		this.pdgControlDependencies.put(v, dependencies);
	}

	public Set<SAVertex> getPdgControlDepenendencies(SAVertex v) {
		return this.pdgControlDependencies.get(v);
	}

	public void setLvaResult(SAVertex v, LvaLatticeElementSymbolic lvaElement) {
		this.liveVariableAnalysisResults[v.getId()] = lvaElement;
	}

	public LvaLatticeElementSymbolic getLvaResult(SAVertex v) {
		return this.liveVariableAnalysisResults[v.getId()];
	}

	public void setRdaResult(SAVertex v, RdaLatticeElement rdaElement) {
		this.reachingDefinitionsAnalysisResults[v.getId()] = rdaElement;
	}

	public RdaLatticeElement getRdaResult(SAVertex v) {
		return this.reachingDefinitionsAnalysisResults[v.getId()];
	}

	public void setAbstractDomainAnalysisResult(SAVertex v, AbstractionState value) {
		this.abstractDomainAnalysisResult[v.getId()] = value;
	}

	public AbstractionState getAbstractDomainAnalysisResult(SAVertex v) {
		return this.abstractDomainAnalysisResult[v.getId()];
	}

	public void setAbstractDomainAnalysisSecondIterationResult(SAVertex v, AbstractionState value) {
		this.abstractDomainAnalaysisResultSecondIteration[v.getId()] = value;
	}

	public AbstractionState getAbstractDomainAnalysisSecondIterationResult(SAVertex v) {
		return this.abstractDomainAnalaysisResultSecondIteration[v.getId()];
	}

	/**
	 * Returns an empty string for a null slot, so toString can detect a vertex that has nothing
	 * stored.
	 */
	private String arrayElementToString(Object[] array, int index, String name) {
		if (array[index] != null) {
			return name + "[" + index + "]: " + array[index].toString() + "\n";
		} else {
			return "";
		}
	}

	@Override
	public String toString() {
		String result = "";
		// Uses the abstract-domain array's length, which matches the other arrays because all are
		// sized from the same maxid. The second-iteration results are not printed, and a vertex
		// whose three printed entries are all null is skipped.
		for (int i = 0; i < this.abstractDomainAnalysisResult.length; i++) {
			String vertexResult = "";
			vertexResult += arrayElementToString(this.liveVariableAnalysisResults, i, "LVA Result");
			vertexResult += arrayElementToString(this.reachingDefinitionsAnalysisResults, i, "RDA Result");
			vertexResult += arrayElementToString(this.abstractDomainAnalysisResult, i, "AbstractDomainResult");
			if (!vertexResult.isEmpty()) {
				result += "vertex " + i + ":\n" + vertexResult;
			}
		}
		return result;
	}

	public void setDominator(Map<SAVertex, SAVertex> doms) {
		this.dominator = doms;
	}

	public SAVertex getDominatorFor(SAVertex v) {
		return this.dominator.get(v);
	}

	public void setPostDominator(Map<SAVertex, SAVertex> doms) {
		this.postDominator = doms;
	}

	public SAVertex getPostDominatorFor(SAVertex v) {
		return this.postDominator.get(v);
	}
}
