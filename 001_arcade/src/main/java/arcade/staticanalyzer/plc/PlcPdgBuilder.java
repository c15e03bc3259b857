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
 * edge of v, or, for a return vertex, on the call edge of its call vertex (needs the reaching
 * definitions analysis).</li>
 * <li>Control dependencies of v: for every branch vertex b such that v lies on the post-dominator
 * path from a successor s of b up to (excluding) the immediate post-dominator of b, all successors
 * of b, since the branch instruction is kept only if the targets of all its edges are kept; a
 * successor of b additionally depends on what b depends on (needs the post-dominator tree).</li>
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
			// A return vertex stands for the call in the calling function
			Collection<SAEdge> instructionEdges = v.getType() == SAVertex.VERTEX_TYPE.RETURN
					? v.getCallVertex().getOutgoingEdges() : v.getIncomingEdges();
			for (SAEdge e : instructionEdges) {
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

		// Control dependencies: first the branch vertices controlling each vertex
		Map<SAVertex, Set<SAVertex>> controllingBranches = new HashMap<>();
		for (SAVertex v : graph.getVertices()) {
			controllingBranches.put(v, new HashSet<>());
		}
		Map<SAVertex, Set<SAVertex>> branchTargets = new HashMap<>();
		for (SAVertex b : graph.getVertices()) {
			Set<SAVertex> targets = b.getLocalSuccessors();
			if (targets.size() > 1) {
				branchTargets.put(b, targets);
			}
		}
		for (Map.Entry<SAVertex, Set<SAVertex>> branch : branchTargets.entrySet()) {
			SAVertex stop = program.vertexResult.getPostDominatorFor(branch.getKey());
			for (SAVertex s : branch.getValue()) {
				Set<SAVertex> visited = new HashSet<>();
				SAVertex w = s;
				while (w != null && w != stop && visited.add(w)) {
					controllingBranches.get(w).add(branch.getKey());
					w = program.vertexResult.getPostDominatorFor(w);
				}
			}
		}
		for (SAVertex v : graph.getVertices()) {
			Set<SAVertex> controlDependencies = new HashSet<>();
			for (SAVertex b : controllingBranches.get(v)) {
				controlDependencies.addAll(branchTargets.get(b));
			}
			for (SAVertex b : v.getLocalPredecessors()) {
				if (branchTargets.containsKey(b)) {
					for (SAVertex outer : controllingBranches.get(b)) {
						controlDependencies.addAll(branchTargets.get(outer));
					}
				}
			}
			controlDependencies.remove(v);
			program.vertexResult.setPdgControlDepenendencies(v, controlDependencies);
		}
	}
}
