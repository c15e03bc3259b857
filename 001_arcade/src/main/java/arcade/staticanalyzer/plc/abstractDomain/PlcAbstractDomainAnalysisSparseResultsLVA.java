package arcade.staticanalyzer.plc.abstractDomain;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.staticanalyzer.datastructures.LvaLatticeElementSymbolic;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.PlcProgramWrapper;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class PlcAbstractDomainAnalysisSparseResultsLVA extends PlcAbstractDomainAnalysis {

	/**
	 * Worklist that, while ignorePlcLoopEdge is set, refuses any edge from an EXIT vertex to an
	 * ENTRY vertex. A pass then stops at the exit instead of flowing back into the entry.
	 */
	private static class SpecialPriorityQueue extends PriorityQueue<SAEdge> {

		private static final long serialVersionUID = 6049919466608750655L;
		/**
		 * boolean indicating, whether the edge between Exit and Entry of the plc Loop should be ignored
		 */
		public boolean ignorePlcLoopEdge;

		public SpecialPriorityQueue(int initialCapacity, Comparator<SAEdge> comparator) {
			super(initialCapacity, comparator);
		}

		@Override
		public boolean add(SAEdge e) {
			if (ignorePlcLoopEdge) {
				if (e.getSource().getType() == SAVertex.VERTEX_TYPE.EXIT
						&& e.getTarget().getType() == SAVertex.VERTEX_TYPE.ENTRY) {
					// The edge is never queued. addAll goes through add for each element, so
					// addAll filters these edges too.
					return false;
				}
			}
			return super.add(e);
		}

	}

	private SpecialPriorityQueue worklist;

	/* Concerning the UNROLL-Variable
	 * we initially do not loop in the main loop, but rather perform one simulated main loop iteration.
	 * if unroll set to one, we do only one simulated main loop iteration
	 * if unroll set to 2, we do another simulated main loop iteration after that
	 * and so on.
	 */

	/*Attributes for storing the Lva empty-variable information in the unrolling process.*/
	private Map<SAVertex, AbstractionState> unrolledData;

	/* Narrowing stuff *******************/
	/**
	 * Bound used for the widening counters and the vertex visits during narrowing
	 */
	private static final int NARROWING_MAGIC_NUMBER = 5;

	private static final boolean ACTIVATE_NARROWING_STEP1 = true;
	private static final boolean DEBUG_STOP_AFTER_NARROWING1_STEP1 = false;
	private static final boolean DEBUG_STOP_AFTER_NARROWING1_STEP2 = false;
	private static final boolean ACTIVATE_NARROWING_STEP2 = true;
	private static final int UNROLL = 1;

	/**
	 * Create a new abstract domain analysis for the given Plc program.
	 *
	 * @param program
	 *            the Plc program.
	 * @param inputRestrictions
	 *            is a set containing all the inputs(As PlcVariables, in the form of PlcOperands...)
	 */
	public PlcAbstractDomainAnalysisSparseResultsLVA(PlcStaticAnalyzedProgram program,
			Set<PlcOperand> inputRestrictions) {
		super(program, inputRestrictions);
	}

	/**
	 * performs the initialization steps: clear all! Note, that because we
	 * perform multiple iterations in the main loop, this method will only
	 * clean up and prepare. The first analysis of the main loop is performed
	 * in {@link #performFirstStep}
	 */
	@Override
	protected void init() {
		super.init();
		// This one queue instance is handed to the instruction visitor below, so it has to exist
		// before that visitor is built.
		worklist = new SpecialPriorityQueue(1, new SAGraph.EdgeComparator());

		/* initialize main entry! */
		SAVertex mainEntry = program.getGraph().getMain().getEntry();
		// Restrict to live variables first, then set the reachability variable to 1. In the other
		// order the restriction could drop that variable again when it is not live here.
		AbstractionState s = restrictToNecessaryInformation(mainEntry, currentData.get(mainEntry));
		s.assignSelf(((PlcProgramWrapper) program.program).getReachablityVar(),
				new PlcOperand.Int(1L));
		currentData.put(mainEntry, s);

		/* Create a instruction visitor for analyzing instructions*/
		instructionVisitor = new PlcAbstractDomainAnalysisInstructionVisitorBypassCreating(
				program, addressToVariableMap, returnInstructionToActivatedReturnEdge, this, currentData, worklist
		);

		/* Initializing Unrolling Stuff */
		unrolledData = new HashMap<SAVertex, AbstractionState>();
	}

	/**
	 * performs the first step of our analysis. Here, this method will
	 * ignore the edge from the exit vertex to the entry vertex of the plc loop.
	 */
	@Override
	protected void performFirstStep() {
		SAVertex mainEntry = program.getGraph().getMain().getEntry();
		SAVertex mainExit = program.getGraph().getMain().getExit();
		// The loop-back edge stays blocked for every unrolled iteration, so each iteration covers
		// one simulated pass of the main loop and no more.
		worklist.ignorePlcLoopEdge = true;

		for (int i = 0; i < UNROLL; i++) {
			this.performWidening();

			if (widen) {
				this.performNarrowing();
			}

			// The exit state of this iteration becomes the seed of the main entry for the next
			// iteration.
			AbstractionState lastExitState = currentData.get(mainExit);

			Set<SAVertex> keyset = currentData.keySet();

			// On the first iteration each vertex state is stored as it is. On later iterations it
			// is unified into the stored state in place.
			for (SAVertex v : keyset) {
				if (unrolledData.containsKey(v)) {
					AbstractionState state = currentData.get(v);
					unrolledData.get(v).unifyWithSelf(state);
				} else {
					unrolledData.put(v, currentData.get(v));
				}
			}
			// Reset the analysis and clear the widening flag before seeding the main entry with
			// the previous exit state, restricted to the variables live there.
			super.init();
			widen = false;
			initMainEntry(lastExitState, true, true, true);
			lastExitState = restrictToNecessaryInformation(mainEntry, lastExitState);
			currentData.put(mainEntry, lastExitState);


		}
		// From here on the loop-back edge is queued normally again.
		worklist.ignorePlcLoopEdge = false;
	}

	/**
	 * performs the widening analysis step
	 */
	@Override
	protected void performWidening() {
		// Every pass starts from the edges leaving the main entry.
		worklist.addAll(program.getGraph().getMain().getEntry().getOutgoingEdges());

		widen = false;

		while (!worklist.isEmpty()) {
			currentEdge = worklist.poll();

			AbstractionState temporaryResult = analyzeEdge(currentEdge);

			//TODO consider the vars, which are not necessary for loops
			temporaryResult = restrictToNecessaryInformation(currentEdge.getTarget(), temporaryResult);

			// Only a result that adds something to the target state is stored and propagated.
			if (!temporaryResult.isSubset(currentData.get(currentEdge.getTarget()))) {
				AbstractionState oldResult = currentData.get(currentEdge.getTarget());

				AbstractionState newResult;
				// Each edge gets a number of plain unions before widening takes over. For example,
				// a counter of 3 allows three unions and widens on the fourth change. Widening is
				// what makes the loop terminate.
				int currentWideningCounter = wideningMap.get(currentEdge);
				if (currentWideningCounter <= 0) {
					// activate widening
					if (!widen) {
						// performFirstStep reads this flag to decide whether narrowing has to run.
						widen = true;
					}
					newResult = oldResult.widen(temporaryResult);
				} else {
					// do not activate widening, but decrease the
					// wideningCounter for this edge.
					newResult = oldResult.union(temporaryResult);
					wideningMap.put(currentEdge, currentWideningCounter - 1);
				}

				currentData.put(currentEdge.getTarget(), newResult);
				for (SAEdge toAdd : getSuccessorEdges(currentEdge.getTarget())) {
					// Skip edges already queued so no edge is queued twice.
					if (worklist.contains(toAdd)) {
						continue;
					}
					worklist.add(toAdd);
				}
			}
		}

	}

	@Override
	protected void finish() {
		/* Before finishing the whole unrolling loop and reporting to the static analyzer
		 * we will unify the currentData with the data stored in unrolledData.*/

		Set<SAVertex> keyset = unrolledData.keySet();
		// Every vertex kept in unrolledData must still have a state in currentData, or this call
		// fails.
		for (SAVertex v : keyset) {
			currentData.get(v).unifyWithSelf(unrolledData.get(v));
		}
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		if (!unrolledData.isEmpty()) {
			unrolledData.clear();
		}
	}

	/**
	 * performs the narrowing analysis step: reduces the data that was calculated
	 * during the widening step.
	 */
	@Override
	protected void performNarrowing() {
		// These compile-time switches select the narrowing steps. The DEBUG stops throw
		// AssertionError when assertions are enabled and otherwise just return.
		if (ACTIVATE_NARROWING_STEP1) {
			narrowingStep1();

			if (DEBUG_STOP_AFTER_NARROWING1_STEP1) {
				assert false;
				return;
			}
		}

		if (DEBUG_STOP_AFTER_NARROWING1_STEP2) {
			assert false;
			return;
		}

		if (ACTIVATE_NARROWING_STEP2) {
			narrowingStep2();
		}
	}

	private void narrowingStep1() {
		// A vertex counts as reachable only while its state contains the reachability variable.
		// Vertices without it are skipped throughout.
		PlcVariable rechabilityVar = ((PlcProgramWrapper) program.program).getReachablityVar();
		Set<SAEdge> reachableEdges = new HashSet<SAEdge>();

		worklist.clear();

		/* Collect all edges leaving reachable vertices for the rerun at the end*/
		for (SAVertex v : program.getGraph().getVertices()) {
			if (!currentData.get(v).containsVariable(rechabilityVar)) {
				continue;
			}

			for (SAEdge e : v.getOutgoingEdges()) {
				reachableEdges.add(e);
			}
		}

		newData = new HashMap<SAVertex, AbstractionState>();
		//TODO: Check again, whether this works as it should != Only the inputvarible is initialized!
		SAVertex mainEntry = program.getGraph().getMain().getEntry();

		for (SAVertex v : program.getGraph().getVertices()) {
			if (!currentData.get(v).containsVariable(rechabilityVar)) {
				continue;
			}
			AbstractionState oldState = currentData.get(v);
			// Narrowing works on a union into a fresh empty state, not on the instance held in
			// currentData.
			AbstractionState temporaryResult = oldState.createEmptyState().union(oldState);
			// The main entry gets its initial values applied again before its incoming edges
			// narrow it.
			if (v == mainEntry) {
				initMainEntry(temporaryResult, true, false, false);
			}


			for (SAEdge e : v.getIncomingEdges()) {
				// Edges from unreachable sources are ignored so they cannot narrow the target.
				if (!currentData.get(e.getSource()).getVariables().contains(rechabilityVar)) {
					continue;
				}
				currentEdge = e;
				AbstractionState temp1 = analyzeEdge(currentEdge);

				temporaryResult.narrowWithSelf(temp1);
			}

			newData.put(v, restrictToNecessaryInformation(v, temporaryResult));
		}

		PriorityQueue<SAVertex> vertexWorklist =
				new PriorityQueue<SAVertex>(1, new SAGraph.VertexComparator());

		for (SAVertex v : newData.keySet()) {
			assert (newData.get(v) != null);
			// A vertex is replaced only where the narrowed state lost something from the old one.
			if (!currentData.get(v).isSubset(newData.get(v))) {

				for (SAEdge e : getSuccessorEdges(v)) {
					SAVertex successor = e.getTarget();

					if (!vertexWorklist.contains(successor)) {
						vertexWorklist.add(successor);
					}
				}

				currentData.put(v, newData.get(v));
			}
		}


		// Rerun from all edges that leave reachable vertices, narrowing wherever a target would
		// shrink.
		worklist.addAll(reachableEdges);

		while (!worklist.isEmpty()) {
			currentEdge = worklist.poll();

			AbstractionState temporaryResult = analyzeEdge(currentEdge);

			//TODO consider the vars, which are not necessary for loops
			temporaryResult = restrictToNecessaryInformation(currentEdge.getTarget(), temporaryResult);

			// Re-apply the initial values on edges leaving the main entry, as in the per-vertex
			// pass above.
			if (currentEdge.getSource() == mainEntry) {
				initMainEntry(temporaryResult, true, false, false);
			}

			AbstractionState oldResult = currentData.get(currentEdge.getTarget());

			if (!oldResult.isSubset(temporaryResult)) {
				AbstractionState newResult = oldResult.narrow(temporaryResult);
				currentData.put(currentEdge.getTarget(), newResult);

				for (SAEdge toAdd : getSuccessorEdges(currentEdge.getTarget())) {
					if (worklist.contains(toAdd)) {
						continue;
					}
					worklist.add(toAdd);
				}
			}
		}

		// Every edge now gets NARROWING_MAGIC_NUMBER (5) unions before widening resumes. This
		// keeps the final widening pass short.
		wideningMap.clear();

		// In the end, do a widening analysis with a static, relatively low, number of analysis steps

		for (SAEdge e : program.getGraph().getEdges()) {
			wideningMap.put(e, NARROWING_MAGIC_NUMBER);
		}


		// performWidening also adds the edges leaving the main entry to these queued edges.
		worklist.addAll(reachableEdges);

		performWidening();

	}

	/**
	 * Recomputes each reachable vertex as the union over all of its incoming edges, starting from
	 * an empty state. Changes are then propagated over a vertex worklist.
	 */
	private void narrowingStep2() {

		Collection<SAVertex> vertices = program.getGraph().getVertices();
		newData = new HashMap<SAVertex, AbstractionState>();
		Map<SAVertex, Integer> timesSeenAVertex = new HashMap<SAVertex, Integer>();
		SAVertex mainEntry = program.getGraph().getMain().getEntry();
		PlcVariable rechabilityVar = ((PlcProgramWrapper) program.program).getReachablityVar();

		for (SAVertex v : vertices) {
			if (!currentData.get(v).containsVariable(rechabilityVar)) {
				continue;
			}

			AbstractionState temporaryResult = currentData.get(v).createEmptyState();

			if (v == mainEntry) {
				initMainEntry(temporaryResult, true, false, false);
			}

			for (SAEdge e : v.getIncomingEdges()) {
				currentEdge = e;
				AbstractionState temp1 = analyzeEdge(currentEdge);
				temporaryResult.unifyWithSelf(temp1);
			}

			// Counts how often a vertex state was replaced. This count bounds the propagation
			// below, where a vertex unreached so far (the main entry takes the loop-back edge
			// here) starts at 0.
			timesSeenAVertex.put(v, 0);

			newData.put(v, restrictToNecessaryInformation(v, temporaryResult));
		}

		PriorityQueue<SAVertex> vertexWorklist =
				new PriorityQueue<SAVertex>(1, new SAGraph.VertexComparator());

		for (SAVertex v : newData.keySet()) {
			assert (newData.get(v) != null);
			if (!currentData.get(v).isSubset(newData.get(v))) {

				for (SAVertex successor : v.getSuccessors()) {
					if (!vertexWorklist.contains(successor)) {
						vertexWorklist.add(successor);
					}
				}

				currentData.put(v, newData.get(v));
			}
		}

		while (!vertexWorklist.isEmpty()) {
			SAVertex currentVertex = vertexWorklist.poll();
			AbstractionState temporaryResult = currentData.get(currentVertex).createEmptyState();
			if (currentVertex == mainEntry) {
				initMainEntry(temporaryResult, true, false, false);
			}

			for (SAEdge e : currentVertex.getIncomingEdges()) {
				currentEdge = e;
				AbstractionState temp1 = analyzeEdge(currentEdge);
				temporaryResult.unifyWithSelf(temp1);
			}

			AbstractionState oldResult = currentData.get(currentVertex);

			// States that differ in either direction count as a change.
			if (!oldResult.isSubset(temporaryResult) ||
					!temporaryResult.isSubset(oldResult)) {
				int currentVertexVisits = timesSeenAVertex.getOrDefault(currentVertex, 0);
				currentVertexVisits++;
				timesSeenAVertex.put(currentVertex, currentVertexVisits);

				//TODO: This here does overwrite the old result!
				currentData.put(currentVertex, restrictToNecessaryInformation(currentVertex, temporaryResult));
				for (SAVertex successor : currentVertex.getSuccessors()) {
					if (!vertexWorklist.contains(successor)) {
						vertexWorklist.add(successor);
					}
				}

				//TODO: Here the depth needs to be restricted, to ensure proper termination
				if (currentVertexVisits > NARROWING_MAGIC_NUMBER) {
					return;
				}
			}
		}
	}

	/**
	 * Remove information that is not needed at this point due to Live-Variable-Analysis
	 * 
	 * @param v
	 *            the vertex we are currently processing
	 * @param r
	 *            the current Abstraction state
	 * @return a abstraction State containing only the necessary LVA Data
	 */
	private AbstractionState restrictToNecessaryInformation(SAVertex v, AbstractionState r) {
		LvaLatticeElementSymbolic lvaResult = program.vertexResult.getLvaResult(v);
		AbstractionState temporaryResult = new PlcAbstractDomainResultAbstractionState(r);

		// Indices of addressToVariableMap double as LVA register numbers. A variable is removed
		// when its register is not live at v.
		for (int j = 0; j < addressToVariableMap.length; j++) {
			if (!lvaResult.containsRegister(j)) {
				if (temporaryResult.containsVariable(addressToVariableMap[j])) {
					temporaryResult.remove(addressToVariableMap[j]);
				}
			}
		}

		return temporaryResult;
	}

}
