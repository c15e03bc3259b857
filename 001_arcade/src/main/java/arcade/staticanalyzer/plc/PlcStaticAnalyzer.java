/*
 * Runs the PLC static analyses over the program graph in dependency order: action list, live
 * variables, reaching definitions, dominator and post-dominator trees, then the dependence graph.
 * Each chain is joined with && and stops at the first builder that returns false.
 * initializeAnalyzers creates each builder only while its field is null, and the fields keep them
 * between calls. Every slicing overload ends in genericSlicingProcess. When input restrictions are
 * given, it first removes unreachable vertices using abstract domain analysis and symbolic
 * execution. buildCodeAnnotations gathers the problems switched on in annotationOptions and passes
 * them to the hardware program.
 */
package arcade.staticanalyzer.plc;

import arcade.core.MessageService;
import arcade.core.MessageService.MessageStyle;
import arcade.core.Problem;
import arcade.core.ProblemType;
import arcade.simulator.Hardware;
import arcade.simulator.Program;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.analyses.concolic_testing.SymbolicExecutionController;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.StaticAnalyzerFactory;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.staticanalyzer.graph.SAVertex;
import arcade.staticanalyzer.plc.abstractDomain.PlcAbstractDomainAnalysis;
import arcade.staticanalyzer.plc.abstractDomain.PlcAbstractDomainAnalysisEvaluator;
import arcade.staticanalyzer.plc.abstractDomain.PlcAbstractDomainAnalysisSparseResultsLVA;
import arcade.staticanalyzer.plc.problems.ConstantVariableChecker;
import arcade.util.SourceDescriptor;
import arcade.util.SourcePosition;
import arcade.util.parameters.MapParameterSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PlcStaticAnalyzer extends StaticAnalyzer
{

	/**
	 * Accepts a problem only if it is one of the four ConstantVariableChecker kinds and that
	 * kind's flag is set; every other problem is rejected.
	 */
	private static class ConstantValueFilter implements Filter<Problem>
	{
	
		boolean constant;
		boolean constantAndWritten;
		boolean constantAtEndOfCycle;
		boolean constantReturn;
		
		public ConstantValueFilter(boolean constant, boolean constantAndWritten, boolean constantAtEndOfCycle,
				boolean constantReturn) 
		{
			super();
			this.constant = constant;
			this.constantAndWritten = constantAndWritten;
			this.constantAtEndOfCycle = constantAtEndOfCycle;
			this.constantReturn = constantReturn;
		}
		
		@Override
		public boolean isValid(Problem p) 
		{
			// Each check stands alone and the first enabled match accepts. For example, with only
			// constantReturn set, a VariableConstant problem passes none of the four checks and
			// gets false.
			if(constant)if(p instanceof ConstantVariableChecker.VariableConstant)return true;
			if(constantAndWritten)if(p instanceof ConstantVariableChecker.VariableConstantAndWritten)return true;
			if(constantAtEndOfCycle)if(p instanceof ConstantVariableChecker.EndOfCycleConstant)return true;
			if(constantReturn)if(p instanceof ConstantVariableChecker.ConstantReturn)return true;
			return false;
		}
	}
	
	/**
	 * Lets genericSlicingProcess build the slicer only after it knows the set of unreachable
	 * vertices, which each overload's lambda passes to its constructor.
	 */
	private interface CreateSlicerInterface
	{
		PlcAutomaticSlicer createSlicer(Set<SAVertex> unreachableVertices);
	}
	
	/**
	 * Predicate for filterProblem: items it returns false for are removed.
	 */
	public static interface Filter<T>
	{
		boolean isValid(T item);
	}
	

	private PlcLvaBuilder lvaBuilder = null;
	private PlcRdaBuilder rdaBuilder = null;
	private PlcActionListBuilder alBuilder = null;
	private PlcAbstractDomainAnalysis abstractDomainAnalysis = null;
	private PlcAbstractDomainAnalysisEvaluator abstractDomainAnalysisEvaluator = null;
	
	protected PlcDoubleAccessAnalysis plcDoubleAccessAnalysis = null;

	private PlcDominatorTree domTree = null;
	private PlcDominatorTree postDomTree = null;

	private PlcPdgBuilder pdgBuilder = null;
	
	/**
	 * Latest slicer built by genericSlicingProcess; getSlicedLines reads it. It is replaced only
	 * when the preparation chain succeeds.
	 */
	private PlcAutomaticSlicer  slicer  ;
	/**
	 * Copied from slicer at the end of genericSlicingProcess when asked to, whether or not that
	 * run built a new slicer.
	 */
	public PlcAutomaticSlicer temporarySlicer;

	
	/**
	 * Builds default parameters for both parameter classes and takes the program's first entry
	 * point, so getEntryPoints() must not be empty. After prepareAnalysis it runs only the
	 * abstract domain analysis and its evaluator, without the dataflow builders.
	 */
	public static PlcStaticAnalyzer doAbstractAnalysis(Program<?,?> program)
	{
		MapParameterSource parameterSource = new MapParameterSource();
		
		// Defaults are loaded first so the four put calls below override them.
		parameterSource.putAll(MapParameterSource.getDefaults(PlcSimulatorParameters.class));
		parameterSource.putAll(MapParameterSource.getDefaults(StaticAnalyzerParameters.class));
		
		parameterSource.put("PlcSimulatorParameters.entryPoint", program.getEntryPoints().get(0));
		parameterSource.put("PlcSimulatorParameters.lazyStackEvaluation", true);
		parameterSource.put("PlcSimulatorParameters.threeValuedAtomicPropositions", false);
		parameterSource.put("PlcSimulatorParameters.determinizeCVariables", false);
		
		// Assumes the program creates a PlcStaticAnalyzer; any other analyzer type makes the cast
		// throw ClassCastException.
		PlcStaticAnalyzer staticAnalyzer = (PlcStaticAnalyzer) program.createStaticAnalyzer(parameterSource);
		staticAnalyzer.prepareAnalysis();
		staticAnalyzer.abstractDomainAnalysis.execute();
		staticAnalyzer.abstractDomainAnalysisEvaluator.execute();
		return staticAnalyzer;
	}
	
	public PlcStaticAnalyzer(Program<?,?> program, Hardware hardware, StaticAnalyzerParameters parameters)
	{
		super(program, hardware, parameters);
	}

	/**
	 * Input restrictions of the main program, applied by the abstract domain analysis and by
	 * slicing(). Null when there are none.
	 */
	private Set<PlcOperand> inputRestrictions;

	/**
	 * The restrictions are used by slicing() and passed to the abstract domain analysis when
	 * initializeAnalyzers creates it.
	 */
	public PlcStaticAnalyzer(Program<?,?> program, Hardware hardware, StaticAnalyzerParameters parameters, Set<PlcOperand> inputRestrictions)
	{
		this(program, hardware, parameters);
		this.inputRestrictions = inputRestrictions;
	}
	
	@Override
	protected StaticAnalyzerFactory createStaticAnalyzerFactory()
	{
		return new StaticAnalyzerFactory();
	}

	public PlcAbstractDomainAnalysisEvaluator getADAEvaluator()
	{
		return abstractDomainAnalysisEvaluator;
	}

	@Override
	public boolean dataFlowAnalysis() {
		// Runs action list, live variables and reaching definitions in that order; returns false
		// as soon as one of them fails.
		if (prepareAnalysis())
		{
			program.getGraph();
			if(alBuilder.execute() && lvaBuilder.execute() && rdaBuilder.execute())return true;
		}
		return false;
	}


	@Override
	public StaticAnalysisResult doStaticAnalysis() throws InterruptedException 
	{
		boolean analyzed = true;
		// Because && stops early, a failed prepareAnalysis skips both builders. The slicing block
		// below still runs either way.
		analyzed &= prepareAnalysis() && alBuilder.execute() && lvaBuilder.execute();
		
		// Slicing, if enabled or requested once
		if (parameters.slicingEnabled || doSlicingOnce)
		{
			// A one-time request takes priority over the general flag. It slices on the inherited
			// address and line fields and applies no conditions.
			if (doSlicingOnce)
			{
				analyzed &= slicing(adressesForSlicingOnce, linesToSlice, linesToSliceSource, null);
			}
			else
			{
				if (!slicing())
				{
					MessageService.println(MessageStyle.RED, "Static Analysis: Slicing failed.");
					analyzed = false;
				}
			}
		}
		
		if (analyzed)
			MessageService.println(MessageStyle.DARK_GREEN, "Static analysis is safe.");
		else 
			MessageService.println(MessageStyle.RED, "Static analysis failed. No results will be used.");
		
		// Both fields are filled in on the success and the failure path alike.
		saResult.liveVariableAddresses = lvaBuilder.getLiveVariableAddressesForSimulator();
		saResult.variablesRelevantForFormula = getMemoryLocationsInPropositions();
		return saResult;
	}

	@Override
	protected boolean generateAll() 
	{
		// The evaluator runs last because it was built around abstractDomainAnalysis and reads its
		// results.
		boolean success = dataFlowAnalysis()
		&& domTree.execute()
		&& postDomTree.execute()
		&& pdgBuilder.execute()
		&& abstractDomainAnalysis.execute() 
		&& abstractDomainAnalysisEvaluator.execute();
		
		return success;
	}

	public boolean checkStability() 
	{
		// PlcStabilityChecker needs the native z3 library. A missing library raises
		// UnsatisfiedLinkError, which is reported here and turned into false.
		try
		{
			return new PlcStabilityChecker(program).execute();
		}
		catch(UnsatisfiedLinkError e)
		{
			MessageService.println(MessageStyle.RED, "Could not find z3 in library path. Does the system path contain the z3 dlls (native/z3_new/win/x86_64) and is the Visual C++ Redist 2012 installed?");
			MessageService.println(MessageStyle.RED, e.toString());
			return false;
		}
	}
	
	/**
	 * Backward slice that uses the analyzer's own input restrictions; temporarySlicer is left
	 * unchanged.
	 */
	@Override
	public boolean slicing()
	{	
		return genericSlicingProcess(false, true, inputRestrictions,
		unreachableVertices ->
		{
			return new PlcAutomaticSlicer(program, PlcAutomaticSlicer.SliceDirection.BACKWARD, unreachableVertices);
		}, false);
	}
	
	/**
	 * Same as slicing(), but with the caller's conditions in place of the stored input
	 * restrictions.
	 */
	public boolean slicing(Set<PlcOperand>		 conditions)
	{
		return genericSlicingProcess(false, true, conditions,
		unreachableVertices ->
		{
			return new PlcAutomaticSlicer(program, PlcAutomaticSlicer.SliceDirection.BACKWARD, unreachableVertices);
		}, false);
	}
	
	/**
	 * Slicer seeded with variable addresses, with null as its second argument; resetOutputs only
	 * takes effect when restrictions are non-empty.
	 */
	public boolean slicing(Set<Integer> relevantVariables, Set<PlcOperand> restrictions,  boolean resetOutputs)
	{	
		return genericSlicingProcess(false, true, restrictions,
		unreachableVertices ->
		{
			return new PlcAutomaticSlicer(program, relevantVariables, null, unreachableVertices);
		}, resetOutputs);
	}
	
	/**
	 * Resolves each name to a member of the main function block and slices on those addresses.
	 * This is the only overload that also stores the result in temporarySlicer.
	 */
	public boolean slicing(List<String> relevantVariableNames, String entryPoint, Set<PlcOperand>  restrictions, boolean resetOutputs)
	{
		Set<Integer> relevantVariables = new HashSet<>();
		for(String s : relevantVariableNames)
		{			
			PlcVariable entryFunction =((PlcProgramWrapper)program.program).main;
			PlcVariable var = ((PlcVariable.GenericIRFunctionBlock) entryFunction).getMemberByName(s);
			relevantVariables.add(var.getAddress());
		}
		return genericSlicingProcess(true, true, restrictions, 
		unreachableVertices ->
		{
			return new PlcAutomaticSlicer(program, relevantVariables, null, unreachableVertices);
		}, resetOutputs);
	}


	/**
	 * Maps the given lines to state variables whose source position lies on one of them in the
	 * same source. If any match, it slices on their addresses; if none match, it slices on the
	 * lines themselves. For example, a line that only holds a declaration takes the first path,
	 * and a line holding a statement takes the second.
	 */
	public boolean slicing(HashSet<Integer> instructionLines, SourceDescriptor sourceDescription, Set<PlcOperand>  restrictions, boolean resetOutputs)
	{
		ArrayList<PlcVariable> defVars = new ArrayList<>();
		ArrayList<PlcVariable> stateVars = new ArrayList<>(); 
		stateVars.addAll(((PlcProgramWrapper)program.program).getVariablesByType(
				program.getGraph().getMain().getFb(),
				StorageClass.LOCAL, StorageClass.GLOBAL, StorageClass.OUTPUT,
				StorageClass.INOUT, StorageClass.INPUT));
		
		for(PlcVariable var : stateVars)
		{
			int defLine = var.getSourcePosition().getLine();
			for(int line : instructionLines)
			{
				SourceDescriptor varSD = var.getSourcePosition().getSourceDescriptor();
				// Both the line and the source descriptor must match, so a variable on the same
				// line number in another source is not picked up.
				if(defLine == line && varSD.equals(sourceDescription))
				{
					defVars.add(var);
				}
			}
		}

		
		if( ! defVars.isEmpty())
		{	
			Set<Integer> defVarAddresses = new HashSet<>();
			defVars.forEach(v -> defVarAddresses.add(v.getAddress()));
			return slicing(defVarAddresses, restrictions, resetOutputs);
		}
		else	//slicing for control dependencies
		{
			return genericSlicingProcess(false, false, restrictions,
			unreachableVertices -> 
				{ 
					return new PlcAutomaticSlicer(program, instructionLines, sourceDescription, PlcAutomaticSlicer.SliceDirection.BACKWARD, unreachableVertices);
				}, resetOutputs);
		}

	}
	
	/**
	 * Dispatch: with both sets empty there is nothing to slice, so it returns true. With only one
	 * set non-empty it uses the matching overload and drops the conditions. Only when both are
	 * present is a combined slicer built.
	 */
	private boolean slicing(HashSet<Integer> addresses, HashSet<Integer> lines, SourceDescriptor sourceDescriptor, Set<PlcOperand>  conditions)
	{
		if(addresses.isEmpty() && lines.isEmpty()) return true;
		if(addresses.isEmpty()) return this.slicing(lines, sourceDescriptor, null, false);
		if(lines.isEmpty()) return this.slicing(addresses, null, false);
		
		return genericSlicingProcess(false, false, conditions,
		unreachableVertices -> { 
				return new PlcAutomaticSlicer(program, addresses, lines, sourceDescriptor, unreachableVertices);
			}, false);
	}
	
	/**
	 * The preparation chain must succeed before any slicer is created. When it fails, slicer keeps
	 * its previous value.
	 */
	private boolean genericSlicingProcess(boolean setAsTemporary, boolean setSlicingMap, Set<PlcOperand> restrictions, CreateSlicerInterface slicerCreator, boolean resetOutputs) {
		Set<SAVertex> unreachableVertices = new HashSet<>();
		boolean success = prepareAnalysis()
		&& alBuilder.execute() && lvaBuilder.execute() && rdaBuilder.execute()
		&& domTree.execute() && postDomTree.execute()
		&& pdgBuilder.execute();
		
		// Null or empty restrictions skip both abstract analysis and symbolic execution, so the
		// slice is computed with no vertices excluded.
		if(restrictions != null && !restrictions.isEmpty()) 
		{
			abstractDomainAnalysis.addInputRestrictions(restrictions);
			abstractDomainAnalysis.setResetOutputsForSlicing( resetOutputs);
			// Uses &=, so these run even after a failed preparation; the slicer is still skipped
			// later.
			success &= abstractDomainAnalysis.execute() 
			&& abstractDomainAnalysisEvaluator.execute();
			unreachableVertices = abstractDomainAnalysisEvaluator.getUnreachableVertexSet();
			
			// The hardware must be a PlcGenericHardware. The calls must come in this order:
			// conduct, then resolve, then read the unreachable vertices.
			SymbolicExecutionController sec = new SymbolicExecutionController(this, (PlcGenericHardware) getHardware());
			sec.conduct();
			sec.resolveUnreachableSAVertices();
			// The unreachable set is the union of the evaluator's findings and those of symbolic
			// execution.
			unreachableVertices.addAll(sec.getUnreachableVertices());
		}
		if(success)
		{
			slicer = slicerCreator.createSlicer(unreachableVertices);
			success &= slicer.execute();
		}
		if(setAsTemporary) temporarySlicer = slicer;
		return success;
	}

	/**
	 * Both parameters are ignored. A slicing call must have created a slicer first, because slicer
	 * is null until then.
	 */
	public List<SourcePosition> getSlicedLines(SourceDescriptor sourceDescription,int guiOffset) 
	{
		return slicer.getSlicedLines();
	}
	
	public boolean doVariableCouplingAnalysis()
	{
		// Only the success of the preparation chain is returned. The coupling analysis is built
		// and run regardless, and its outcome is not reported.
		boolean success = prepareAnalysis() 
		&& alBuilder.execute() && rdaBuilder.execute()
		&& domTree.execute()
		&& postDomTree.execute()
		&& pdgBuilder.execute();

		PlcVariableCouplingAnalysis results = new PlcVariableCouplingAnalysis(program);
		results.execute();
		return success;
	}

	@Override
	protected void initializeAnalyzers()
	{
		// Each field is filled only while null, so repeated calls keep existing builders and their
		// results.
		if (alBuilder == null)
			alBuilder = new PlcActionListBuilder(program);
		if (lvaBuilder == null)
			lvaBuilder = new PlcLvaBuilder(program);
		if (rdaBuilder == null)
			rdaBuilder = new PlcRdaBuilder(program);
		if (abstractDomainAnalysis == null)
			abstractDomainAnalysis =  new PlcAbstractDomainAnalysisSparseResultsLVA(program, inputRestrictions);
		// Created after abstractDomainAnalysis because the evaluator is constructed around that
		// instance.
		if (abstractDomainAnalysisEvaluator == null)
			abstractDomainAnalysisEvaluator = new PlcAbstractDomainAnalysisEvaluator(program, abstractDomainAnalysis);
		// The two trees are created together, and only when both are still null.
		if (domTree == null && postDomTree == null)
		{
			domTree = new PlcDominatorTree(program, false);
			postDomTree = new PlcDominatorTree(program, true);
		}
		if (pdgBuilder == null)
			pdgBuilder = new PlcPdgBuilder(program);
	}
	
	@Override
	public boolean hasSupergraph()
	{
		if (program.getGraph() != null)
			return true;
		else
			return false;
	}

	@Override
	public boolean hasAdaResults()
	{
		// ADA results count only when a supergraph exists as well.
		if (hasSupergraph() && abstractDomainAnalysis != null && abstractDomainAnalysis.hasResults())
			return true;
		else
			return false;
	}

	@Override
	public boolean hasLVAResults()
	{
		if (lvaBuilder != null && lvaBuilder.hasResults())
			return true;
		else
			return false;
	}

	@Override
	public boolean hasRDAResults()
	{
		if (rdaBuilder != null && rdaBuilder.hasResults())
			return true;
		else
			return false;
	}

	@Override
	public boolean hasDomTree()
	{
		if (domTree != null && domTree.hasResults())
			return true;
		else
			return false;
	}

	@Override
	public boolean hasPostDomTree()
	{
		if (postDomTree != null && postDomTree.hasResults())
			return true;
		else
			return false;
	}

	@Override
	public boolean hasPDG() 
	{
		return pdgBuilder != null && pdgBuilder.hasResults();
	}

	public boolean doubleAccessAnalysis() 
	{
		if(prepareAnalysis() && alBuilder.execute() && rdaBuilder.execute() && alBuilder.execute() && rdaBuilder.execute())
		{
			// Builds a new analysis object on each call and replaces the one buildCodeAnnotations
			// reads.
			this.plcDoubleAccessAnalysis = new PlcDoubleAccessAnalysis(program);
			return plcDoubleAccessAnalysis.execute();
		}
		else return false;
	}

	@Override
	public void clearCodeAnnotations() 
	{
		super.clearCodeAnnotations();
		// Also removes earlier static-analysis problems from the hardware program, so a rebuild
		// does not add them on top of stale ones.
		this.getHardware().getProgram().removeProblemsOfType(ProblemType.STATIC_ANALYSIS);
	}
	
	@Override
	public void buildCodeAnnotations() 
	{
		super.buildCodeAnnotations();
		if(prepareAnalysis() && alBuilder.execute() && rdaBuilder.execute() && lvaBuilder.execute())
		{
			// Unseen lines are always annotated once the preparation chain succeeds, whatever the
			// options say.
			codeAnnotations.addAll(this.program.getGraphBuilder().getUnseenLines());
			
			if(annotationOptions.containsKey("Double Access"))
			{
				// The && means the double-access analysis runs only when its option is switched
				// on.
				if(annotationOptions.get("Double Access") && this.doubleAccessAnalysis())
				{
					codeAnnotations.addAll(this.plcDoubleAccessAnalysis.getDoubleAccesses());
				}
			}
			

			// Re-run on every rebuild; their return values are not checked before the evaluator is
			// queried.
			abstractDomainAnalysis.execute();
			abstractDomainAnalysisEvaluator.execute();
			
			// Each local property is added only when its own option exists and is set.
			for(String propertyName : abstractDomainAnalysisEvaluator.getLocalPropertyNames())
			{
				if(annotationOptions.containsKey(propertyName))
				{
					if(annotationOptions.get(propertyName))
					{
						codeAnnotations.addAll(abstractDomainAnalysisEvaluator.getLocalPropertyProblemByName(propertyName));
					}
				}
			}
			
			if(
					(annotationOptions.containsKey("Constant Value Variables") && annotationOptions.get("Constant Value Variables")) ||
					(annotationOptions.containsKey("Constant Value And Written Variables") && annotationOptions.get("Constant Value And Written Variables")) ||
					(annotationOptions.containsKey("Constant Value At End Of Cycle") && annotationOptions.get("Constant Value At End Of Cycle")))
			{
				List<Problem> temporaryProblems = abstractDomainAnalysisEvaluator.getConstantVariablesCodeAnnotation();
				// constantReturn is always true, so ConstantReturn problems are kept whenever any
				// of the three constant options is on.
				filterProblem(temporaryProblems, 
					new ConstantValueFilter(
						(annotationOptions.containsKey("Constant Value Variables") && annotationOptions.get("Constant Value Variables")),
						(annotationOptions.containsKey("Constant Value And Written Variables") && annotationOptions.get("Constant Value And Written Variables")),
						(annotationOptions.containsKey("Constant Value At End Of Cycle") && annotationOptions.get("Constant Value At End Of Cycle")),
						true
					)
				);
				codeAnnotations.addAll(temporaryProblems);
			}
			
			if(annotationOptions.containsKey("Potential Retain Changes") && annotationOptions.get("Potential Retain Changes"))
			{
				List<Problem> temporaryProblems = abstractDomainAnalysisEvaluator.getRetainVariableAnnotations();
				codeAnnotations.addAll(temporaryProblems);
			}
			
			if(annotationOptions.containsKey("Unused Initialization") && annotationOptions.get("Unused Initialization"))
			{
				List<Problem> temporaryProblems = abstractDomainAnalysisEvaluator.getUnusedInitializationAnnotations();
				codeAnnotations.addAll(temporaryProblems);
			}

			// Drops a problem when a different object in the collection entails it, for example a
			// StaticAnalysisProblem with the same identifier and source position.
			codeAnnotations.removeIf(p -> codeAnnotations.stream().anyMatch(q -> q != p && p.isEntailedBy(q)));

			hardwareProgram.addProblems(codeAnnotations);
			
			
		}
	}
	
	/**
	 * Removes rejected items in place through the iterator, so the list must support removal and
	 * the caller's list is changed.
	 */
	private void filterProblem(List<Problem> problems, Filter<Problem> f)
	{
		Iterator<Problem> it = problems.iterator();
		
		while(it.hasNext())
		{
			Problem p = it.next();
			if(!f.isValid(p))
			{
				it.remove();
			}
		}
	}

	@Override
	protected void insertAnnotionOptions() 
	{
		// prepareAnalysis must come first so the evaluator exists before its property names are
		// read.
		prepareAnalysis();
		for(String s : abstractDomainAnalysisEvaluator.getLocalPropertyNames())
		{
			this.annotationOptions.put(s, false);
		}
		
		// All options start switched off. The keys must match the strings that
		// buildCodeAnnotations looks up.
		this.annotationOptions.put("Double Access", false);	
		
		this.annotationOptions.put("Constant Value Variables",false);
		this.annotationOptions.put("Constant Value And Written Variables",false);
		this.annotationOptions.put("Constant Value At End Of Cycle",false);
		this.annotationOptions.put("Potential Retain Changes", false);
		this.annotationOptions.put("Unused Initialization", false);
	}
	
	/**
	 *Checks whether an address represents a reachability variable and outputs that name if yes
	 */
	@Override
	public String getRegisterName(int address) 
	{
		// Assumes the wrapped program is a PlcProgramWrapper; addresses that are not reachability
		// variables fall back to the superclass name.
		PlcProgramWrapper ppw = (PlcProgramWrapper)this.program.program;
		if(ppw.isReachabilityVar(address)) 
		{
			return "__REACHABILITY__";
		}
		return super.getRegisterName(address);
	}
}
