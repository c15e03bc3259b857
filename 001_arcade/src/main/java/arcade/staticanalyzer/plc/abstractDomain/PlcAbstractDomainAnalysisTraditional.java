package arcade.staticanalyzer.plc.abstractDomain;

import arcade.simulator.plc.PlcOperand;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Plain worklist widening, plus bounded narrowing over all vertices. There is no live-variable
 * restriction and no loop unrolling.
 */
public class PlcAbstractDomainAnalysisTraditional extends PlcAbstractDomainAnalysis {

	/**
	 * Create a new abstract domain analysis for the given Plc program.
	 *
	 * @param program
	 *            the Plc program.
	 * @param inputRestrictions
	 *            is a set containing all the inputs(As PlcVariables, in the form of PlcOperands...)
	 */
	public PlcAbstractDomainAnalysisTraditional(PlcStaticAnalyzedProgram program,
			Set<PlcOperand> inputRestrictions) {
		super(program, inputRestrictions);
	}

	/**
	 * performs the widening analysis step
	 */
	@Override
	protected void performWidening() {
		//First, perform the regular worklist algorithm
		PriorityQueue<SAEdge> worklist = new PriorityQueue<SAEdge>(1, new SAGraph.EdgeComparator());

		worklist.addAll(program.getGraph().getMain().getEntry().getOutgoingEdges());

		widen = false;

		while (!worklist.isEmpty()) {
			currentEdge = worklist.poll();

			AbstractionState temporaryResult = analyzeEdge(currentEdge);
			if (!temporaryResult.isSubset(currentData.get(currentEdge.getTarget()))) {

				AbstractionState oldResult = currentData.get(currentEdge.getTarget());

				AbstractionState newResult;
				// Each edge gets a number of unions before widening. Once its counter reaches zero
				// or below, changes are widened.
				int currentWidenValue = wideningMap.get(currentEdge);
				if (currentWidenValue <= 0) {
					if (!widen) {
						widen = true;
						// Printed at most once per widening pass.
						System.out.println("Activated Widening!");
					}
					newResult = oldResult.widen(temporaryResult);
				} else {
					newResult = oldResult.union(temporaryResult);
					wideningMap.put(currentEdge, currentWidenValue - 1);
				}

				currentData.put(currentEdge.getTarget(), newResult);
				for (SAEdge toAdd : currentEdge.getTarget().getOutgoingEdges()) {
					if (worklist.contains(toAdd)) {
						continue;
					}
					worklist.add(toAdd);
				}
			}
		}

	}

	@Override
	protected void performFirstStep() {
		//TODO: implement a better __first__ step
	}

	@Override
	protected void performNarrowing() {
		int limit = 0;
		Collection<SAVertex> vertices = program.getGraph().getVertices();
		boolean notFinished = true;

		// store current-Data in old structure:
		newData = currentData;
		// The widened result waits in newData and becomes currentData on the first swap inside the
		// loop.
		currentData = new HashMap<SAVertex, AbstractionState>();

		// iterate for a bounded number of re-analyze-steps over vertices, or until a fixpoint is reached:
		for (; limit < vertices.size() * 7 && notFinished; limit++) {
			Map<SAVertex, AbstractionState> swp = newData;
			newData = currentData;
			currentData = swp;

			newData.clear();
			// Step 1: reevaluate abstraction:
			for (SAVertex v : vertices) {
				// Each vertex is rebuilt only from its incoming edges, starting from an empty
				// state.
				AbstractionState temporaryResult = currentData.get(v).createEmptyState();

				// merge all incoming edges:
				for (SAEdge e : v.getIncomingEdges()) {
					currentEdge = e;
					AbstractionState edgeResult = analyzeEdge(currentEdge);

					temporaryResult.unifyWithSelf(edgeResult);
				}
				newData.put(v, temporaryResult);
			}

			// Step 2: check, whether a fixpoint has been reached.
			notFinished = false;
			// A fixpoint is reached when no old vertex state has parts missing from its recomputed
			// state.
			for (SAVertex v : vertices) {
				if (!currentData.get(v).isSubset(newData.get(v))) {
					notFinished = true;
					break;
				}
			}
		}
		// The states from the last pass become the result, whether or not the fixpoint was
		// reached.
		currentData = newData;
	}

	@Override
	protected void finish() {
		//TODO: force all vertices in the target graph to every position!
	}

}
