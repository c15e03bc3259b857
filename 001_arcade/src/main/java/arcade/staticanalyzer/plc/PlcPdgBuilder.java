package arcade.staticanalyzer.plc;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.PlcIRInstructionInspector;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.RdaLatticeElement;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the program dependence graph and stores it per vertex in program.vertexResult. A vertex
 * stands for the instructions on its incoming edges, so a definition (an edge id of the reaching
 * definitions analysis) stands for the target vertex of that edge, and a branch stands for the
 * targets of its branch edges.
 * <ul>
 * <li>Flow dependencies of v: the vertices whose definitions reach a variable read on an incoming
 * edge of v (needs the reaching definitions analysis).</li>
 * <li>Control dependencies of v: the branch edge targets s, of branch vertices b, such that v
 * lies on the post-dominator path from s up to (excluding) the immediate post-dominator of b; a
 * branch edge target additionally depends on what its branch vertex depends on (needs the
 * post-dominator tree).</li>
 * </ul>
 */
public class PlcPdgBuilder extends Analysis {

	public PlcPdgBuilder(PlcStaticAnalyzedProgram program) {
		super(program);
	}

	@Override
	protected String getName() {
		return "Program Dependence Graph";
	}

	@Override
	protected void perform() {
		SAGraph graph = program.getGraph();

		// Flow dependencies
		for (SAVertex v : graph.getVertices()) {
			Set<SAVertex> flowDependencies = new HashSet<>();
			for (SAEdge e : v.getIncomingEdges()) {
				if (!e.hasInstruction()) {
					continue;
				}
				RdaLatticeElement rda = program.vertexResult.getRdaResult(e.getSource());
				if (rda == null) {
					continue;
				}
				PlcIRInstructionInspector inspector = new PlcIRInstructionInspector(program);
				e.getInstruction().accept(inspector);
				Set<Integer> readAddresses = new HashSet<>();
				for (PlcVariable var : inspector.getReadVars()) {
					var.forEachRecursive(member -> {
						if (member.hasAddress()) {
							readAddresses.add(member.getAddress());
						}
					});
				}
				for (int address : readAddresses) {
					if (!rda.containsRegister(address)) {
						continue;
					}
					for (int definition : rda.getDefinitions(address)) {
						SAEdge definingEdge = graph.getEdgeById(definition);
						if (definingEdge != null) {
							flowDependencies.add(definingEdge.getTarget());
						}
					}
				}
			}
			program.vertexResult.setPdgFlowDepenendencies(v, flowDependencies);
		}

		// Control dependencies: first the branch edges controlling each vertex
		Map<SAVertex, Set<SAEdge>> controllingEdges = new HashMap<>();
		for (SAVertex v : graph.getVertices()) {
			controllingEdges.put(v, new HashSet<>());
		}
		Map<SAVertex, Collection<SAEdge>> branches = new HashMap<>();
		for (SAVertex b : graph.getVertices()) {
			Collection<SAEdge> branchEdges = b.getLocalOutgoingEdges();
			if (branchEdges.size() > 1) {
				branches.put(b, branchEdges);
			}
		}
		for (Map.Entry<SAVertex, Collection<SAEdge>> branch : branches.entrySet()) {
			SAVertex stop = program.vertexResult.getPostDominatorFor(branch.getKey());
			for (SAEdge e : branch.getValue()) {
				Set<SAVertex> visited = new HashSet<>();
				SAVertex w = e.getTarget();
				while (w != null && w != stop && visited.add(w)) {
					controllingEdges.get(w).add(e);
					w = program.vertexResult.getPostDominatorFor(w);
				}
			}
		}
		for (SAVertex v : graph.getVertices()) {
			Set<SAVertex> controlDependencies = new HashSet<>();
			for (SAEdge e : controllingEdges.get(v)) {
				controlDependencies.add(e.getTarget());
			}
			for (SAEdge in : v.getIncomingEdges()) {
				if (branches.containsKey(in.getSource()) && branches.get(in.getSource()).contains(in)) {
					for (SAEdge e : controllingEdges.get(in.getSource())) {
						controlDependencies.add(e.getTarget());
					}
				}
			}
			controlDependencies.remove(v);
			program.vertexResult.setPdgControlDepenendencies(v, controlDependencies);
		}
	}
}
