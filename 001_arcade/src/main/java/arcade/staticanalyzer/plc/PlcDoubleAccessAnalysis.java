/*
 * Finds output and inout variables of each function block that can be written twice on one path
 * through its control-flow graph. A worklist fixpoint keeps, for each vertex, the edges whose
 * writes of each variable reach that vertex. These writers flow along every outgoing edge, except
 * for variables the edge surely writes. When an edge writes a variable that already has writers at
 * its source, each earlier writer is reported once as a DoubleAccess pair, or as WrittenInLoop if
 * the writer is the edge itself. The result is computed once and then cached.
 */
package arcade.staticanalyzer.plc;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.analyses.actionlist.Action;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.problems.DoubleAccess;
import arcade.util.SourcePosition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class PlcDoubleAccessAnalysis extends Analysis {

	/**
	 * This is null until perform has run, so the getter returns null before that.
	 */
	private Set<StaticAnalysisProblem> doubleAccesses;
	private PlcProgramWrapper wrapper;

	public PlcDoubleAccessAnalysis(PlcStaticAnalyzedProgram program) {
		super(program);
		// program.program must be a PlcProgramWrapper, or the cast throws.
		this.wrapper = (PlcProgramWrapper) program.program;
		doubleAccesses = null;
	}

	@Override
	protected void perform() {
		// Later calls keep the first result.
		if (doubleAccesses != null) {
			return;
		}

		Set<StaticAnalysisProblem> doubleAccess =  new HashSet<StaticAnalysisProblem>();

		for (SAFunctionSubgraph f : program.getGraph().getFunctions()) {
			// Both maps are rebuilt for each function, so writers never cross function boundaries.
			Map<SAVertex, Map<PlcVariable, Set<SAEdge>>> vertexToUsedVariablesMap = new HashMap<>();
			Map<SAVertex, Map<PlcVariable, Set<SAEdge>>> vertexToHandledVariablesMap = new HashMap<>();

			PlcVariable.FunctionBlock fb = f.getFb();
			final Set<PlcVariable> outputVariables = wrapper.getVariablesByType(fb, StorageClass.OUTPUT, StorageClass.INOUT);
	
			// Every vertex is queued at the start, so each one is processed at least once, in the
			// order set by SAGraph.VertexComparator.
			PriorityQueue<SAVertex> worklist = new PriorityQueue<SAVertex>(1, new SAGraph.VertexComparator());
			worklist.addAll(f.getVertices());
	
			vertexToUsedVariablesMap.put(f.getEntry(), new HashMap<PlcVariable, Set<SAEdge>>());
			vertexToHandledVariablesMap.put(f.getEntry(), new HashMap<PlcVariable, Set<SAEdge>>());
	
			while (!worklist.isEmpty()) {
				final SAVertex v = worklist.poll();
	
				if (!vertexToUsedVariablesMap.containsKey(v)) {
					vertexToUsedVariablesMap.put(v, new HashMap<PlcVariable, Set<SAEdge>>());
				}
				final Map<PlcVariable, Set<SAEdge>> writtenVars = vertexToUsedVariablesMap.get(v);


				if (!vertexToHandledVariablesMap.containsKey(v)) {
					vertexToHandledVariablesMap.put(v, new HashMap<PlcVariable, Set<SAEdge>>());
				}
				final Map<PlcVariable, Set<SAEdge>> handledVars = vertexToHandledVariablesMap.get(v);
	
				for (final SAEdge e : v.getOutgoingEdges()) {
					if (!vertexToUsedVariablesMap.containsKey(e.getTarget())) {
						vertexToUsedVariablesMap.put(e.getTarget(), new HashMap<PlcVariable, Set<SAEdge>>());
					}
					final Map<PlcVariable, Set<SAEdge>> writtenVarsTarget = vertexToUsedVariablesMap.get(e.getTarget());
	
					// Writers reaching v flow to every successor, except those the edge surely
					// overwrites; here the sets only grow.
					final Set<PlcVariable> overwritten = guaranteedWrites(e);
					// Example: if x has the writers {e1} at v and e surely writes x, then e1 is
					// not passed to the target, and the write visitor adds e in its place.
					for (PlcVariable var : writtenVars.keySet()) {
						if (overwritten.contains(var)) {
							continue;
						}
						if (!writtenVarsTarget.containsKey(var)) {
							writtenVarsTarget.put(var, new HashSet<SAEdge>());
						}
						// The target is queued again only when its set grew. The sets only grow
						// over a finite set of edges, so the loop ends.
						if (writtenVarsTarget.get(var).addAll(writtenVars.get(var))
								&& !worklist.contains(e.getTarget())) {
							worklist.add(e.getTarget());
						}
					}
					
					for (Action a : program.edgeResult.getActionList(e)) {
						a.accept(new PlcActionListBuilder.PLCCompactActionListVisitor() {
							@Override
							public void visit(PlcActionListBuilder.PlcVariableWrite action) {
								PlcVariable var = action.var;
								if (!outputVariables.contains(var)) {
									return;
								}
								// handledVars makes sure each pair of variable and earlier writer
								// is reported at most once per vertex, however often v is
								// processed again.
								if (writtenVars.containsKey(var)) {
									Set<SAEdge> wroteVar = writtenVars.get(var);
									for (SAEdge e2 : wroteVar) {
										if (!handledVars.containsKey(var)) {
											if (!worklist.contains(e.getTarget())) {
												worklist.add(e.getTarget());
											}
											handledVars.put(var, new HashSet<SAEdge>());
										}
										if (handledVars.get(var).contains(e2)) {
											continue;
										}
										handledVars.get(var).add(e2);
										if (!worklist.contains(e.getTarget())) {
											worklist.add(e.getTarget());
										}
										// If e itself reaches its own source, the write came back
										// around a cycle.
										if (e2 == e) {
											doubleAccess.add(new WrittenInLoop(e, var));
										} else {
											doubleAccess.add(new DoubleAccess(e2, e, action.var));
										}
									}
								}
								
								if (!writtenVarsTarget.containsKey(var)) {
									writtenVarsTarget.put(var, new HashSet<SAEdge>());
								}
								
								// The target is queued again when e is a new writer there.
								if (!writtenVarsTarget.get(var).contains(e)) {
									if (!worklist.contains(e.getTarget())) {
										worklist.add(e.getTarget());
									}
								}
								// The write is added to the writers at the target; for a guaranteed
								// write the earlier writers of this path were not passed on.
								writtenVarsTarget.get(var).add(e);
							}
						});
					}
				}
			}
		}
		this.doubleAccesses = doubleAccess;
	}

	/**
	 * Gathers the variables that actions on e write with the guaranteed flag set.
	 */
	private Set<PlcVariable> guaranteedWrites(SAEdge e) {
		final Set<PlcVariable> vars = new HashSet<PlcVariable>();
		for (Action a : program.edgeResult.getActionList(e)) {
			a.accept(new PlcActionListBuilder.PLCCompactActionListVisitor() {
				@Override
				public void visit(PlcActionListBuilder.PlcVariableWrite action) {
					if (action.guaranteed) {
						vars.add(action.var);
					}
				}
			});
		}
		return vars;
	}

	/**
	 * This reports an output whose write on an edge reaches that same edge again.
	 */
	private static class WrittenInLoop extends StaticAnalysisProblem {

		private final SAEdge loopEdge;
		private final PlcVariable var;

		public WrittenInLoop(SAEdge loopVertex, PlcVariable var) {
			this.loopEdge = loopVertex;
			this.var = var;
		}

		@Override
		public String toString() {
			return "PlcDoubleAccess [edge=" + loopEdge + ", var=" + var + "]";
		}

		@Override
		public SourcePosition getSourcePosition() {
			// The position comes from the instruction of the edge that writes in the loop.
			return loopEdge.getInstruction().getSourcePosition();
		}

		@Override
		public String getMessage() {
			return "Output " + var.getIdentifierName() + " is written in a loop";
		}

		@Override
		public String getProblemIdentifier() {
			return "output-redef-loop";
		}
	}

	@Override
	protected String getName() {
		return "Double Access Analysis";
	}

	public Set<StaticAnalysisProblem> getDoubleAccesses() {
		return doubleAccesses;
	}

}
