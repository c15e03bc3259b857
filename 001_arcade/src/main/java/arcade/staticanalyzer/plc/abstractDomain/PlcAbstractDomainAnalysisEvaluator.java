/*
 * Turns the per-vertex abstract states stored by a finished abstract-domain analysis into warning
 * lists and summaries. Nine local property checkers each receive every edge together with the
 * second-iteration state at that edge's source. Each checker's findings go into a list at the same
 * index as the checker. The constant-variable, retain-change and unused-initialization results
 * come from separate checkers. These results, and the whole-program and main-function summaries,
 * are computed on first request and then cached in fields. perform computes both summaries first,
 * then the local checks, then the constant-variable check, which reads both summaries.
 */
package arcade.staticanalyzer.plc.abstractDomain;

import arcade.core.Problem;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.problems.ArrayIndexOutOfBoundsChecker;
import arcade.staticanalyzer.plc.problems.AssertionChecker;
import arcade.staticanalyzer.plc.problems.ConstantFullExpressionChecker;
import arcade.staticanalyzer.plc.problems.ConstantPartialExpressionChecker;
import arcade.staticanalyzer.plc.problems.ConstantVariableChecker;
import arcade.staticanalyzer.plc.problems.DeadCodeChecker;
import arcade.staticanalyzer.plc.problems.DivisionByZeroChecker;
import arcade.staticanalyzer.plc.problems.LocalPropertyChecker;
import arcade.staticanalyzer.plc.problems.OverflowAssignChecker;
import arcade.staticanalyzer.plc.problems.RedundantExpressionChecker;
import arcade.staticanalyzer.plc.problems.RedundantWriteChecker;
import arcade.staticanalyzer.plc.problems.RetainChangedChecker;
import arcade.staticanalyzer.plc.problems.UnusedInitializationChecker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PlcAbstractDomainAnalysisEvaluator extends Analysis
{

	/**
	 * Checkers applied to every edge; their order matters because localPropetyProblems is indexed
	 * in parallel with this vector.
	 */
	private Vector<LocalPropertyChecker> localProperties;
	/**
	 * Null until calculateAllLocalWarnings fills it; entry i holds the problems found by entry i
	 * of localProperties.
	 */
	private Vector<List<Problem>> localPropetyProblems;
	
	//summary for entire program
	private AbstractionState summary;
	
	/**
	 * Taken from the analysis's writtenVars and passed unchanged to the constant-variable check.
	 */
	private final Set<Integer> writtenVariables;

	// summary for entry to end of main function
	private AbstractionState entrySummary;
	
	private ConstantVariableChecker constantVariableChecker;
	/**
	 * Null means not computed yet; the getter fills and caches it, and the same holds for the
	 * other two problem lists below.
	 */
	private List<Problem> constantVariables = null;
	
	private RetainChangedChecker retainChangedChecker;
	private List<Problem> retainChangedProblems = null;
	
	private UnusedInitializationChecker unusedInitializationChecker;
	private List<Problem> unusedInitializationProblems = null;
	

	/**
	 *  This constructor must be called after the analysis task of PlcAbstractDomainAnalysis has been run
	 */
	public PlcAbstractDomainAnalysisEvaluator(PlcStaticAnalyzedProgram program, PlcAbstractDomainAnalysis pada)
	{
		super(program);
		// Shares the analysis's set object rather than copying it.
		writtenVariables = pada.writtenVars;
		
		constantVariableChecker = new ConstantVariableChecker();
		retainChangedChecker = new RetainChangedChecker(program);
		unusedInitializationChecker = new UnusedInitializationChecker(program);
		
		// The order of these adds fixes the index each checker's problem list gets in
		// localPropetyProblems.
		localProperties = new Vector<LocalPropertyChecker>();
		localProperties.add(new  AssertionChecker());
		localProperties.add(new  DivisionByZeroChecker());
		localProperties.add(new  DeadCodeChecker(program));
		localProperties.add(new  ConstantFullExpressionChecker(program));
		localProperties.add(new  ArrayIndexOutOfBoundsChecker());
		localProperties.add(new  ConstantPartialExpressionChecker());
		localProperties.add(new  RedundantExpressionChecker());
		localProperties.add(new  RedundantWriteChecker());
		localProperties.add(new  OverflowAssignChecker());
		localPropetyProblems = null;
	}
	
	private void calculateAllLocalWarnings()
	{
		// Guarded by the base class's hasResults(); when it is true nothing is recomputed.
		if(hasResults())
			return;
		
		// One empty list per checker is created first so each checkEdge call can append to the
		// list at its checker's index.
		localPropetyProblems = new Vector<List<Problem>>();
		for (int i = 0; i < localProperties.size(); i++)
		{
			localPropetyProblems.add(new ArrayList<Problem>());
		}
		for (SAEdge e : program.getGraph().getEdges())
		{
			// Every checker judges the edge against the second-iteration state holding at the
			// edge's source vertex.
			AbstractionState r = program.vertexResult.getAbstractDomainAnalysisSecondIterationResult(e.getSource());
			for (int i = 0; i < localProperties.size(); i++)
			{
				LocalPropertyChecker lpc = localProperties.get(i);
				List<Problem> lpcProblems = localPropetyProblems.get(i);
				lpc.checkEdge(r, e, lpcProblems);
			}
		}
	}
	
	public List<Problem> getLocalPropertyProblemByName(String name)
	{
		// Runs the local checks on first use; the first checker whose property name equals name
		// supplies the list.
		calculateAllLocalWarnings();
		for (int i = 0; i < localProperties.size(); i++)
		{
			LocalPropertyChecker lpc = localProperties.get(i);
			if (name.equals(lpc.getPropertyName()))
			{
				return localPropetyProblems.get(i);
			}
		}
		// An unknown name yields a new empty list, not null.
		return new ArrayList<Problem>();
	}
	public Set<String> getLocalPropertyNames()
	{
		Set<String> propertyNames = new HashSet<String>();
		for (LocalPropertyChecker lpc : localProperties)
		{
			propertyNames.add(lpc.getPropertyName());
		}
		return propertyNames;
	}
	
	
	public List<Problem> getConstantVariablesCodeAnnotation()
	{
		if(constantVariables != null)
			return constantVariables;
		constantVariables = new ArrayList<Problem>();
		// Uses summary and entrySummary as they stand; until perform or the getters have computed
		// them, both are still null.
		constantVariableChecker.checkForConstantVariablesGlobally(summary, entrySummary, writtenVariables, constantVariables);
		return constantVariables;
	}
	
	public List<Problem> getRetainVariableAnnotations()
	{
		if(retainChangedProblems != null)
			return retainChangedProblems;
		retainChangedProblems = new ArrayList<Problem>();
		for(SAEdge e : program.getGraph().getEdges())
		{
			// For every edge, the checker receives both the first- and second-iteration states at
			// the edge's source.
			retainChangedChecker.checkResults(e,
					program.vertexResult.getAbstractDomainAnalysisResult(e.getSource()),
					program.vertexResult.getAbstractDomainAnalysisSecondIterationResult(e.getSource()),
					retainChangedProblems);
		}
		return retainChangedProblems;
	}
	
	public List<Problem> getUnusedInitializationAnnotations()
	{
		if(unusedInitializationProblems != null)
			return unusedInitializationProblems;
		unusedInitializationProblems = new ArrayList<Problem>();
		unusedInitializationChecker.check(unusedInitializationProblems);
		return unusedInitializationProblems;
	}
	
	private void calculateSummary()
	{
		if(summary != null)
			return;
		// Starts from main's entry state and unions in the second-iteration state of every vertex,
		// so the summary spans all program points.
		summary = program.vertexResult.getAbstractDomainAnalysisSecondIterationResult(program.getGraph().getMain().getEntry());
		for (SAVertex v : program.getGraph().getVertices())
		{
			AbstractionState currentState = program.vertexResult.getAbstractDomainAnalysisSecondIterationResult(v);
			summary = currentState.union(summary);
		}
	}
	
	private void calculateEntrySummary()
	{
		if(entrySummary != null)
			return;
		SAFunctionSubgraph main = program.getGraph().getMain();
		SAVertex entry = main.getEntry();
		SAVertex exit = main.getExit();
		// Only the first local predecessor of main's exit is used; iterator().next() throws
		// NoSuchElementException if there is none, and the null test covers only a null element.
		SAVertex returnNode = exit.getLocalPredecessors().iterator().next();
		
		// Union of the states at main's entry, at its exit and at that predecessor.
		entrySummary = program.vertexResult.getAbstractDomainAnalysisSecondIterationResult(entry).union(program.vertexResult.getAbstractDomainAnalysisSecondIterationResult(exit));
		if(returnNode != null)
			entrySummary = entrySummary.union(program.vertexResult.getAbstractDomainAnalysisSecondIterationResult(returnNode));
	}
	
	public Map<SAVertex, SAVertex> getConstantBranchToTargetMap()
	{
		// The map is read from the ConstantFullExpressionChecker instance, so the local checks
		// over all edges must run first.
		if(!hasResults())
			calculateAllLocalWarnings();
		ConstantFullExpressionChecker cfec = null;
		for(LocalPropertyChecker lpc : localProperties)
		{
			if(lpc instanceof ConstantFullExpressionChecker)
			{
				cfec = (ConstantFullExpressionChecker)lpc;
				break;
			}
		}
		if(cfec == null)
			return Collections.emptyMap();
		return cfec.getBranchToConstantTargetMap();
	}
	
	public Set<SAVertex> getUnreachableVertexSet()
	{
		// For each branch vertex with a constant outcome, every successor other than its fixed
		// target is marked unreachable and its successors are queued. A queued vertex is marked
		// only when all its predecessors are already marked, and its successors are then queued in
		// turn. Example: a branch B with successors T and E, mapped to T, marks E; a join J
		// reached from both E and T stays reachable because T is unmarked.
		Set<SAVertex> unreachableVertexSet = new HashSet<SAVertex>();
		Map<SAVertex, SAVertex> constantBranchToTargetMap = getConstantBranchToTargetMap();
		Deque<SAVertex> worklist = new ArrayDeque<SAVertex>();
		for(SAVertex vertex : constantBranchToTargetMap.keySet())
		{
			for(SAVertex successor : vertex.getSuccessors())
			{
				if(!successor.equals(constantBranchToTargetMap.get(vertex)))
				{
					unreachableVertexSet.add(successor);
					worklist.addAll(successor.getSuccessors());
				}
			}
			while(!worklist.isEmpty())
			{
				SAVertex currentVertex = worklist.poll();
				if(unreachableVertexSet.containsAll(currentVertex.getPredecessors()))
				{
					unreachableVertexSet.add(currentVertex);
					worklist.addAll(currentVertex.getSuccessors());
				}
			}
		}
		return unreachableVertexSet;
	}
	
	public AbstractionState getSummary()
	{
		calculateSummary();
		return summary;
	}
	
	public AbstractionState getEntrySummary()
	{
		calculateEntrySummary();
		return entrySummary;
	}

	@Override
	protected String getName()
	{
		return "PLC Abstract Domain Analysis Evaluator";
	}

	@Override
	protected void perform()
	{
		// The summaries are computed before the constant-variable check, which reads both of them.
		calculateSummary();
		calculateEntrySummary();
		calculateAllLocalWarnings();
		getConstantVariablesCodeAnnotation();
	}

}
