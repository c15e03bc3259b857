/*
 * Measures instruction and branch coverage of the main program of a PLC model by asking an
 * on-the-fly CTL model checker whether chosen code is reachable, and keeps the witness traces it
 * returns. Each check builds a fresh parameter set with generateParameters and runs one
 * OnTheFlyCtlController on an EF formula over coverage variables. Instructions or branch outcomes
 * seen along a witness count as covered, so they are not checked again. When checking ends,
 * minimizeWitnessSet greedily picks a smaller set of witnesses that still covers everything
 * reached. The result objects then report unreachable items, the kept witnesses and the items left
 * unchecked.
 */
package arcade.simulator.plc.analyses.coverage_testgen;

import arcade.core.Problem;
import arcade.exceptions.ReportableException;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.ModelCheckerController;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;
import arcade.simulator.EntryPoint;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.analyses.concolic_testing.BranchUnlessValue;
import arcade.simulator.plc.analyses.coverage_testgen.results.ConditionCoverageResult;
import arcade.simulator.plc.analyses.coverage_testgen.results.CoverageResult;
import arcade.simulator.plc.analyses.coverage_testgen.results.InstructionCoverageResult;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.BranchUnless;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.plc.problems.DeadCodeChecker;
import arcade.util.Pair;
import arcade.util.ProgressMonitor;
import arcade.util.SourceDescriptor;
import arcade.util.SourcePosition;
import arcade.util.parameters.MapParameterSource;
import arcade.util.parameters.ParameterSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Holds only the entry point name; each model-checker run looks the entry point up again in the
 * program it is given.
 */
public class CTLReachabilityChecker 
{
	private String entryPointName;

	private static final boolean usePTLTL = false;

	
	/**
	 * Pairs a conditional branch instruction with one outcome, so each branch gives two coverage
	 * targets. Equality compares the instruction address and the outcome. This lets a pair rebuilt
	 * from a witness replay match the pair made when branches were listed, for example in contains
	 * and removeAll in checkBranchCoverage.
	 */
	public class BranchUnlessPair extends Pair.Generic<PlcIRInstruction.BranchUnless, BranchUnlessValue>
	{
		
		private PlcIRInstruction.BranchUnless ins;

		private BranchUnlessValue val;
		
		public BranchUnlessPair(PlcIRInstruction.BranchUnless ins, BranchUnlessValue val)
		{
			this.ins = ins;

			this.val = val;

		}
		@Override
		public PlcIRInstruction.BranchUnless left()
		{
			return ins;
		}

		@Override
		public BranchUnlessValue right()
		{
			return val;
		}

		/**
		 * Addresses are compared with ==, so two pairs from different instruction objects at the
		 * same address are equal.
		 */
		public boolean equals(Object o)
		{
			if (!(o instanceof BranchUnlessPair))
				return false;

			BranchUnlessPair p = (BranchUnlessPair) o;
			if (this.left().getAddress() == p.left().getAddress() && this.right().equals(p.right()))
				return true;
			else
				return false;
		}

		public String toString()
		{
			return ins.getSourcePosition().getLine() + " : " + val;
		}

	}
	
	public CTLReachabilityChecker(String entryPointName) 
	{
		this.entryPointName = entryPointName;
		
	}
	
	/**
	 * Checks each main-program instruction one at a time and skips any already seen on an earlier
	 * witness. First, instructions whose source position static analysis marks as unreachable go
	 * straight into the unreachable list without model checking. The remaining ones are checked
	 * from last to first. A missing witness marks an instruction unreachable. A witness marks
	 * every instruction on its trace as reached.
	 */
	public CoverageResult<PlcIRInstruction> checkIRInstructionCoverage(PlcGenericSimulator sim,  ProgressMonitor progressMonitor) 
	{
		assert sim.getInstrVarMap() != null;

		
		List<PlcIRInstruction> instrToBeChecked = new ArrayList<PlcIRInstruction>();

		List<PlcIRInstruction> leftOver  = new ArrayList<PlcIRInstruction>();

		List<Integer> reachedI = new ArrayList<Integer>();
		
		// Maps each witness to the instructions it was first to reach. Later this is pruned to the
		// minimal witnesses.
		Map<Counterexample,Collection<PlcIRInstruction>> witnessMap = new HashMap<Counterexample,Collection<PlcIRInstruction>>(); 

		// perform static analysis to identify unreachables
		Collection<SourcePosition> saRes = new ArrayList<SourcePosition>();

		// A static-analysis failure is only printed. Checking continues with an empty unreachable
		// set, so every main-program instruction is then model checked.
		try 
		{
			staticAnalysis(sim, saRes);
		} catch (ReportableException e) 
		{
			e.printStackTrace();
		}

		Collection<SourcePosition> temp = new ArrayList<SourcePosition>();

		temp.addAll(saRes);

		List<PlcIRInstruction> unr = new ArrayList<PlcIRInstruction>();
		
		// Source descriptors are compared by identity, so only instructions whose descriptor is
		// the very object held by the main program instance are kept.
		sim.getHardware().forEachIRInstruction((instruction -> {
			// do not need to check instructions of dependent pous
			if (instruction.getSourcePosition().getSourceDescriptor() == sim.getHardware().getMainProgramOrganizationInstance().getSourcePosition().getSourceDescriptor())
			{
			if ((!temp.contains(instruction.getSourcePosition())))
			{
				instrToBeChecked.add(instruction);
				leftOver.add(instruction);
				
			}
			else
				unr.add(instruction);
			}
		}));

		// Statically unreachable instructions count as finished work right away, so progress can
		// reach the total without model checking them.
		progressMonitor.worked(unr.size());

		long before = System.currentTimeMillis();

		Collection<Counterexample> allWitnesses = new ArrayList<Counterexample>();
		
		// On cancel the loop stops early. leftOver then still holds every instruction not yet
		// visited, and it is returned as unchecked.
		for (int i = instrToBeChecked.size()-1; i >= 0; i--) 
		{
			PlcIRInstruction curI = instrToBeChecked.get(i);
			if (progressMonitor.isCanceled())
			break;
			
			leftOver.remove(curI);

			// reachedI holds addresses, not instruction objects. An instruction passed on any
			// earlier witness trace is therefore never checked on its own.
			if (!reachedI.contains(curI.getAddress())) 
			{
				System.out.println("Checking Instruction in Line " + curI.getSourcePosition().getLine() + "...");
				progressMonitor.subTask("Checking Instruction in Line " + curI.getSourcePosition().getLine() + "...");
				ModelcheckingResult mcRes = checkIRInstructionReachable(curI, (PlcProgram) sim.getProgram());
				// For an EF reachability formula the checker's counterexample is the witness path.
				// No witness means the instruction can never be reached.
				if (mcRes.getCounterexample() == null) 
				{
					unr.add(curI);
					progressMonitor.worked(1);
				} 
				else 
				{
					Counterexample witness = mcRes.getCounterexample();
					List<PlcIRInstruction> tempReached = new ArrayList<PlcIRInstruction>();
					allWitnesses.add(witness);
					// The trace may pass instructions of other program units. Their addresses go
					// into reachedI too, but the step below drops them because it only keeps
					// addresses found in instrToBeChecked.
					witness.forEachIntermediateState(state -> 
					{
						if (state.getInstr() != null && (!reachedI.contains(state.getInstr().getAddress()))) 
						{
							reachedI.add(state.getInstr().getAddress());
							tempReached.add(state.getInstr());
							progressMonitor.worked(1);
						}
					});
					witnessMap.put(witness, tempReached);
				}
			}
		}
		long after = System.currentTimeMillis();
		System.out.println(after-before + " millisecs");
		
		List<PlcIRInstruction> reachedInstructions = new ArrayList<PlcIRInstruction>();

		// Turns reached addresses back into main-program instruction objects, in the order the
		// addresses were first reached.
		reachedI.forEach(address -> 
		{ instrToBeChecked.forEach(ins -> 
		{ if (address.equals(ins.getAddress())) 
			{
				reachedInstructions.add(ins);
			}}); });

		// The extractor returns a fresh copy because minimizeWitnessSet removes already covered
		// values from the collection it receives. The copy is also cut down to the instructions in
		// reachedInstructions, so values from other units cannot raise the count.
		Collection<Counterexample> minWitness = minimizeWitnessSet(allWitnesses, reachedInstructions, new Function<Counterexample, Collection<PlcIRInstruction>>() 
		{

	
			@Override
			public Collection<PlcIRInstruction> apply(Counterexample t) {

				Collection<PlcIRInstruction> values = new ArrayList<PlcIRInstruction>(witnessMap.get(t));
				values.removeIf(v -> !adressIsPresent(reachedInstructions, v.getAddress()));
				return values;
			}
		});

		// remove non minimal witnesses
		witnessMap.entrySet().removeIf(c -> !minWitness.contains(c.getKey()));

		// Reports unreachable instructions, the minimal witnesses with the instructions each first
		// reached, and any instructions left unvisited after a cancel.
		return new InstructionCoverageResult(unr, witnessMap,leftOver);
		
	}
	
	/**
	 * Covers instructions with one disjunctive formula per round instead of one formula per
	 * instruction. Each round asks whether any not-yet-reached instruction is reachable. The
	 * instructions on the returned witness are removed from leftOver, and the next round asks
	 * again. The loop ends when the formula is false, which makes all remaining instructions
	 * unreachable, when leftOver becomes empty, or when the user cancels. No static pre-analysis
	 * is done here.
	 */
	public CoverageResult<PlcIRInstruction> checkIRInstructionCoverageFullSample(PlcGenericSimulator sim, ProgressMonitor progressMonitor) 
	{
		assert sim.getInstrVarMap() != null;
		 
		
		// holds the instructions of the main pou
		List<PlcIRInstruction> instrToBeChecked = new ArrayList<PlcIRInstruction>();

		// holds instructions that have not been reached yet
		List<PlcIRInstruction> leftOver  = new ArrayList<PlcIRInstruction>();
		
		List<PlcIRInstruction> coveredInstructions = new ArrayList<PlcIRInstruction>();
		
		// holds indices (addresses) of reached instructions
		List<Integer> reachedAddresses = new ArrayList<Integer>();
		
		// map from witness traces to the instructions they cover
		Map<Counterexample,Collection<PlcIRInstruction>> witnessMap = new HashMap<Counterexample,Collection<PlcIRInstruction>>(); 
				
		sim.getHardware().forEachIRInstruction((i -> 
		// only check instructions of the main pou
		{ if (i.getSourcePosition().getSourceDescriptor() == sim.getHardware().getMainProgramOrganizationInstance().getSourcePosition().getSourceDescriptor())
		{
			instrToBeChecked.add(i);
			leftOver.add(i);	
		}}));
	
		
		
		// list of unreachables
		List<PlcIRInstruction> unr = new ArrayList<PlcIRInstruction>();
		
		
		Collection<Counterexample> allWitnesses = new ArrayList<Counterexample>();
		
		boolean convergence = false;
		
		long before = System.currentTimeMillis();
		
		// Each witness must reach at least one instruction in leftOver for the formula to hold, so
		// a true result shrinks leftOver.
		while (!(convergence)) 
		{
			if (progressMonitor.isCanceled())
				break;
			
			
			
			// create coverage formula for unchecked instructions
			String reachabilityFormula = makeReachabilityFormula(leftOver);
			// A false result proves that none of the remaining instructions is reachable, so all
			// of them move to unr at once.
			ModelcheckingResult mcRes = checkFormula(reachabilityFormula, (PlcProgram) sim.getProgram());
			
			// if the formula is not fulfilled, then the instructions are not reachable
			if (mcRes.getStatistics().getModelCheckingResult().isFalse())
			{
				
				// instructions have converged
				convergence = true;
			
				unr.addAll(leftOver);
				
				leftOver.clear();
				
			}
			
			// else evaluate counterexample trace
			
			else
			{
				ArrayList<PlcIRInstruction> newReached = new ArrayList<PlcIRInstruction>();
				
				Counterexample witness = mcRes.getCounterexample();
				
				allWitnesses.add(witness);

				
				// Only addresses not recorded before count as new. The witness map therefore gives
				// each witness just the instructions it was first to reach.
				witness.forEachIntermediateState
				(state -> 
				{
					if (state.getInstr() != null && (!reachedAddresses.contains(state.getInstr().getAddress()))) 
					{
						newReached.add(state.getInstr());

						reachedAddresses.add(state.getInstr().getAddress());
						
						progressMonitor.worked(1);
					}
				}
				);
								
				coveredInstructions.addAll(newReached);
				
				// remove covered instructions
				newReached.forEach(ins -> leftOver.removeIf(i -> 
				{ if (i.getAddress() == ins.getAddress()) 
					{
						return true;
					}
					return false;
				})
				);
				
				
				// If leftOver empties here, no further round is run. An empty list would never be
				// turned into a formula by this loop.
				witnessMap.put(witness, newReached);
				
				
				if (leftOver.isEmpty())
				{
					convergence = true;
				}
			}
		}
		
				
		long after = System.currentTimeMillis();
		System.out.println(after-before + " millisecs");
		
		
		// This extractor hands minimizeWitnessSet the map's own collections, not copies.
		Collection<Counterexample> minWitness = minimizeWitnessSet(allWitnesses, coveredInstructions, new Function<Counterexample, Collection<PlcIRInstruction>>() 
		{

	
			@Override
			public Collection<PlcIRInstruction> apply(Counterexample t) 
			{

				return witnessMap.get(t);
			}
		});

		// remove non minimal witnesses
		witnessMap.entrySet().removeIf(c -> !minWitness.contains(c.getKey()));

		return new InstructionCoverageResult(unr, witnessMap,leftOver);
		
	}
	
	/**
	 * Runs the static analyzer on the configured entry point. If a collection is given, it adds to
	 * it the source position of every code annotation that is a DeadCodeChecker.Unreachable
	 * problem.
	 */
	public void staticAnalysis(PlcGenericSimulator simulator, Collection<SourcePosition> unreachableIns) 
		throws ReportableException 
	{
		
		// Reuses the model-checker parameter builder only to obtain matching simulator and
		// static-analyzer parameters. The formula string passed here is not used by this method.
		ModelCheckerParameters parameters = generateParameters("TT", simulator.getHardware().getProgram().findEntryPoint(entryPointName));

        StaticAnalyzer staticAnalyzer = parameters.simulatorParameters.entryPoint.getProgram()
            .createStaticAnalyzer(parameters.simulatorParameters, parameters.staticAnalyzerParameters);

		staticAnalyzer.runGenerateAll();

		if (unreachableIns != null) 
		{
			// The unreachable-code annotation option is switched on before buildCodeAnnotations,
			// so the annotations built include the unreachable-code problems read below.
			staticAnalyzer.setBooleanAnnotationOption("Unreachable Code", true);
			staticAnalyzer.buildCodeAnnotations();
			// Clears the program's problem list as a side effect before the annotations are read.
			simulator.getHardware().getProgram().getProblems().clear();
			List<Problem> problems = staticAnalyzer.getCodeAnnotations();

			problems.forEach(problem -> 
			{
				if (problem instanceof DeadCodeChecker.Unreachable) 
				{
					unreachableIns.add(problem.getSourcePosition());

				}
			});

		}
	}
	
	/**
	 * Runs one model-checker pass for an arbitrary formula and prints how many states were stored.
	 */
	private ModelcheckingResult checkFormula(String reachabilityFormula, PlcProgram program) 
	{
		EntryPoint<?> entryPoint = program.findEntryPoint(entryPointName);


		ModelCheckerParameters parameters = generateParameters(reachabilityFormula, entryPoint);

		ModelCheckerController controller = new OnTheFlyCtlController(parameters);

		ModelcheckingResult res = controller.run();

		System.out.println(res.getStatistics().getNumberOfStatesStored());

		return res;
	}

	/**
	 * Builds one EF formula that is true if any listed instruction's coverage variable can become
	 * true. For two instructions with coverage positions 3 and 7 it yields "EF( __INSTR_3 |
	 * __INSTR_7 )". An empty list yields only "EF( ".
	 */
	private String makeReachabilityFormula(List<PlcIRInstruction> instr) 
	{
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("EF( ");
		
		for (int i = 0; i < instr.size(); i++) 
		{
			sb.append("__INSTR_" + instr.get(i).getCoveragePosition() + (i < instr.size()-1 ? " | " : " )"));
		}

		return sb.toString();
	}

	
	public void checkBranchCoverageAtLine(int line, PlcGenericSimulator sim,
			List<Pair<BranchUnless, BranchUnlessValue>> unCovered,
			Map<Pair<BranchUnless, BranchUnlessValue>, Counterexample> witnesses) 
	{
	
		assert unCovered != null && witnesses != null;
	}

	
	/**
	 * Greedy set cover. In each round, every remaining witness is scored by how many of its values
	 * are not yet covered. The best one is taken, until the covered count reaches the size of
	 * allValues. Example: A covers {1,2,3}, B covers {3,4}, C covers {4}, and all values are
	 * {1,2,3,4}. Round one scores 3, 2 and 1 and takes A. Round two scores B and C at one each and
	 * takes either one, giving two witnesses.
	 */
	private <T> Collection<Counterexample> minimizeWitnessSet(Collection<Counterexample> witnesses,
			Collection<T> allValues, Function<Counterexample, Collection<T>> extractionFunction) 
	{

		// check whether witness set is empty or if there is nothing to be covered
		// return empty set in this case
		if (witnesses.isEmpty() || allValues.isEmpty()) 
		{
			return Collections.emptySet();
		}
		Collection<Counterexample> remainingWitnesses = new HashSet<Counterexample>(witnesses);
		Collection<Counterexample> minimalWitnessSet = new HashSet<Counterexample>();
		Collection<T> coveredValues = new HashSet<T>();

		// while not all values are covered:
		while (coveredValues.size() < allValues.size()) 
		{
			// Scores are recomputed each round because covering values with the chosen witness
			// lowers the yield of the others.
			HashMap<Counterexample, Collection<T>> newValues = new HashMap<Counterexample, Collection<T>>();
			// calculate the yield for each remaining witness
			remainingWitnesses.forEach(w -> 
			{
				Collection<T> values = extractionFunction.apply(w);
				// remove all covered values -> calculate yield
				values.removeIf(v -> coveredValues.contains(v));
				newValues.put(w, values);
			});
			// When only one witness remains it is added without comparing its yield, and the loop
			// ends.
			if (remainingWitnesses.size() == 1) 
			{
				minimalWitnessSet.addAll(remainingWitnesses);
				break;
			}
			
			// determine witness with highest yield
			Counterexample maximalWitness = remainingWitnesses.stream().max((w1, w2) -> Integer.compare(
					newValues.get(w1).size(), newValues.get(w2).size())).get();
			// coveredValues is a HashSet, so a value counts once even when two witnesses both
			// reach it.
			coveredValues.addAll(newValues.get(maximalWitness));
			remainingWitnesses.remove(maximalWitness);
			minimalWitnessSet.add(maximalWitness);

		}
			
		return minimalWitnessSet;
	}

	public Vector<Integer> getCompiledLines(PlcGenericSimulator sim) 
	{
				
		Vector<Integer> res = new Vector<Integer>();
		
		PlcGenericHardware hw = sim.getHardware();
		
		SourceDescriptor sd = hw.getMainProgramOrganizationInstance().getSourcePosition().getSourceDescriptor();
		
		hw.forEachIRInstruction(instr -> 
		{
			if (instr.getSourcePosition().getSourceDescriptor().equals(sd)) 
			{
				if ((instr.getSourcePosition().getLine()!=0) && ((!res.contains(instr.getSourcePosition().getLine())))) 
				{
					res.add(instr.getSourcePosition().getLine());
				
				}
			}
		});
		
		return res;
				
	}
	
	/**
	 * Counts conditional branch instructions whose source descriptor equals the entry point's.
	 * With two coverage targets per branch, the number of branch targets is twice this count.
	 */
	public int countBranchInstructions(PlcGenericSimulator sim)
	{
		AtomicInteger res = new AtomicInteger(0);
		
		EntryPoint<?> ep = sim.getProgram().findEntryPoint(entryPointName);
		
		sim.getHardware().forEachIRInstruction(i -> 
		{
			if (i.getSourcePosition().getSourceDescriptor().equals(ep.getSourcePosition().getSourceDescriptor()))
			{
				if (i instanceof PlcIRInstruction.BranchUnless)
				{
					res.incrementAndGet();
				}
			}
		});
		
		
		return res.intValue();
	}
	
	/**
	 * Counts the IR instructions whose source descriptor equals the entry point's descriptor.
	 */
	public int programSize(PlcGenericSimulator sim)
	{
		AtomicInteger res = new AtomicInteger(0);
		
		EntryPoint<?> ep = sim.getProgram().findEntryPoint(entryPointName);
		
		sim.getHardware().forEachIRInstruction(i -> 
		{
			if (i.getSourcePosition().getSourceDescriptor().equals(ep.getSourcePosition().getSourceDescriptor()))
			{
					res.incrementAndGet();
		}});
		
		
		return res.intValue();
	}
	
	// get possible ir instructions for a source code line
	public List<PlcIRInstruction> resolveLineNumber(PlcGenericSimulator sim, int line) 
	{
	
		// Matches on the line number alone, so instructions from other source files with the same
		// line number are returned too.
		List<PlcIRInstruction> res = new ArrayList<PlcIRInstruction>();
		
		sim.getHardware().forEachIRInstruction(instr -> 
		{
			if (instr.getSourcePosition().getLine() == line)
			{
				res.add(instr);
			}
		});
		
		return res;
		
	}

	/**
	 * Returns the first IR instruction whose source position equals the given one.
	 */
	public PlcIRInstruction resolveSourcePosition(PlcGenericSimulator sim, SourcePosition position)
	{
		List<PlcIRInstruction> result = new ArrayList<PlcIRInstruction>();
		
		sim.getHardware().forEachIRInstruction(i -> 
		{
			if (i.getSourcePosition().equals(position))
			{
				result.add(i);
			}
		});

		// If no instruction matches, get(0) on the empty list throws IndexOutOfBoundsException.
		return result.get(0);
	}
	
	/**
	 * Builds model-checker parameters in layers: first the defaults of each parameter class, then
	 * overrides. The order matters. Each nested parameter object is created only after the keys it
	 * reads are set, so it picks up the overrides.
	 */
	private ModelCheckerParameters generateParameters(String formula, EntryPoint<?> entryPoint) 
	{
		MapParameterSource parameters = new MapParameterSource();

		parameters.putAll(ParameterSource.getDefaults(ModelCheckerParameters.class));
		parameters.putAll(ParameterSource.getDefaults(PlcSimulatorParameters.class));
		parameters.put("PlcSimulatorParameters.entryPoint", entryPoint);
		parameters.putAll(ParameterSource.getDefaults(StaticAnalyzerParameters.class));
		// Slicing is switched off before the static-analyzer parameters are created from the map
		// on the next line.
		parameters.put("StaticAnalyzerParameters.slicingEnabled", false);
		parameters.put("ModelCheckerParameters.staticAnalyzerParameters",
				parameters.createParameters(StaticAnalyzerParameters.class));
		parameters.put("ModelCheckerParameters.formula", formula);

		parameters.put("PlcSimulatorParameters.refineAllVariables", true);
		parameters.put("PlcSimulatorParameters.resetDeadVariables", false);

		parameters.put("PlcSimulatorParameters.doNotStoreInputs", false);

		// Both kinds of coverage variables are generated for every check built here, since the
		// formulas of this class name __INSTR_ and __UNLESS_ variables.
		parameters.put("PlcSimulatorParameters.generateInstructionCoverageVariables", true);

		parameters.put("PlcSimulatorParameters.generateConditionCoverageVariables", true);
		// Coverage needs the explicit-state simulator and its witnesses, not the exporter.
		parameters.put("PlcSimulatorParameters.exportMcJob", false);
		
		// The simulator parameter object is created with the class the program reports, after all
		// PlcSimulatorParameters keys above are set, and then nested into the model-checker
		// parameters.
		Object test = parameters.createParameters(entryPoint.getProgram().getSimulatorParametersClass());

		parameters.put("ModelCheckerParameters.simulatorParameters", test);
		
		return parameters.createParameters(ModelCheckerParameters.class);
	}

	/**
	 * Checks every IR instruction that resolveLineNumber finds for line l. Results whose formula
	 * holds go into witnesses. The instructions whose result is not true are returned.
	 */
	public List<PlcIRInstruction> checkIRCoverageAtLine(int l, PlcGenericSimulator sim, List<ModelcheckingResult> witnesses) 
	{

		assert (sim.getInstrVarMap() != null);
				
		List<PlcIRInstruction> ins = resolveLineNumber(sim, l);
		
		List<PlcIRInstruction> result = new ArrayList<PlcIRInstruction>();
		
		for (PlcIRInstruction i : ins)
		{
			ModelcheckingResult mcres = checkIRInstructionReachable(i, (PlcProgram) sim.getProgram());
			
			if (mcres.getStatistics().getModelCheckingResult().isTrue())
			{
				witnesses.add(mcres);
			}
			else
				result.add(i);
		}
		
	
		return result;
	}

	
	/**
	 * Checks a single instruction with its own EF formula on a fresh controller. The caller reads
	 * the witness or the truth value from the result.
	 */
	public ModelcheckingResult checkIRInstructionReachable(PlcIRInstruction i, PlcProgram program) 
    {
    	EntryPoint<?> entryPoint = program.findEntryPoint(entryPointName);
    	
        ModelCheckerParameters parameters = generateParameters(generateIRReachabilityFormula(i), entryPoint);
        ModelCheckerController controller = new OnTheFlyCtlController(parameters);

        ModelcheckingResult res = controller.run();

        return res;
    }

    /**
     * Lists both outcomes of every conditional branch in the main program as targets, then checks
     * the first unchecked pair each round. Without a witness the pair becomes uncovered. With a
     * witness, every outcome seen when replaying the trace is marked covered and removed from
     * unchecked, so it is never checked separately. Canceling throws InterruptedException. On
     * normal completion the unchecked list returned is empty.
     */
    public CoverageResult<BranchUnlessPair> checkBranchCoverage(PlcGenericSimulator sim, ProgressMonitor progressMonitor) throws InterruptedException
    {

    	List<BranchUnlessPair> uncovered = new ArrayList<BranchUnlessPair>();
    	
    	Map<Counterexample,Collection<BranchUnlessPair>> map = new HashMap<Counterexample,Collection<BranchUnlessPair>>(); 
    	
    	List<BranchUnlessPair> unchecked = new ArrayList<BranchUnlessPair>();
    	
        List<BranchUnlessPair> checked = new ArrayList<BranchUnlessPair>();
        
        Collection<BranchUnlessPair> covered = new HashSet<BranchUnlessPair>();
        
    	// Only identity-equal source descriptors count as the main program, as in
    	// checkIRInstructionCoverage.
    	sim.getHardware().forEachIRInstruction(i -> 
    	{
    			if (i instanceof PlcIRInstruction.BranchUnless && i.getSourcePosition().getSourceDescriptor() == sim.getHardware().getMainProgramOrganizationInstance().getSourcePosition().getSourceDescriptor())
    			{
    				unchecked.add(new BranchUnlessPair((PlcIRInstruction.BranchUnless) i, BranchUnlessValue.BTRUE));
    	    		
    				unchecked.add(new BranchUnlessPair((PlcIRInstruction.BranchUnless) i, BranchUnlessValue.BFALSE));
    	    
    			}
    	});

    	
    	while(!(unchecked.isEmpty()))
    	{
    		if (progressMonitor.isCanceled())
    			throw new InterruptedException();
    		BranchUnlessPair p = unchecked.get(0);
    		
    		ModelcheckingResult res = checkPair(p.left(), (PlcProgram) sim.getProgram(), p.right());
    		
    		if (res.getCounterexample() == null)
    		{
    			uncovered.add(p);
    			
    			checked.add(p);
    			
    			progressMonitor.worked(1);
    		}
    		else
    		{
    			progressMonitor.worked(1);
    			
    			// The replay may not report p itself, so p is added to make sure the witness is
    			// credited with the target it was checked for.
    			List<BranchUnlessPair> temp = getBranchEvaluationsFromWitness(res.getCounterexample());
    			
    			temp.add(p);
    			
    			updateWitnessMap(res.getCounterexample(), temp, map);
    			
    			checked.add(p);
    			
    			covered.add(p);
    			
    			// Counts progress only for pairs newly discharged by this witness that were still
    			// waiting, so each target adds to progress once.
    			temp.forEach(e -> { if (!(checked.contains(e)) && unchecked.contains(e)) {progressMonitor.worked(1); checked.add(e);}} );
				
    			checked.addAll(temp);
    			
    			covered.addAll(temp);
    			
    			unchecked.removeAll(temp);	
    		}
    		// Removes p even when no witness was found, which guarantees the loop shrinks
    		// unchecked every round.
    		unchecked.remove(p);
    	}
    	
    	// Minimization replays each witness again through getBranchEvaluationsFromWitness to get
    	// its values, so the values scored can differ from the entries stored in the map.
    	Collection<Counterexample> minWitnesses = minimizeWitnessSet(map.keySet(), covered, this::getBranchEvaluationsFromWitness);
    	
    	// remove non minimal witnesses
    	map.entrySet().removeIf(e -> !(minWitnesses.contains(e.getKey())));
    	
    	
    	
    	return new ConditionCoverageResult(uncovered, map, unchecked);
    }

    	
	/**
	 * Linear scan that reports whether any instruction in the list has the given address.
	 */
	protected boolean adressIsPresent(List<PlcIRInstruction> covered, int address) 
	{
		
		 AtomicBoolean result = new AtomicBoolean(false);
		 
		 covered.forEach(c -> 
		 {
			 if ((c.getAddress() == address))
			 {
				result.set(true);
			
			 }
		 });
		 
		 return result.get();
	}
	
	/**
	 * Merges outcomes into an existing entry for the same witness. Otherwise the given collection
	 * itself is stored and later changes to it show in the map.
	 */
	private void updateWitnessMap(Counterexample counterexample, Collection<BranchUnlessPair> temp,
			Map<Counterexample, Collection<BranchUnlessPair>> map) 
	{	
		if (map.containsKey(counterexample))
		{
			map.get(counterexample).addAll(temp);
		}
		else
			map.put(counterexample, temp);
	
		
	}

	
	/**
	 * Checks one branch outcome with its EF formula and prints the run time in milliseconds.
	 */
	private ModelcheckingResult checkPair(BranchUnless branchUnless, PlcProgram prog, BranchUnlessValue v) 
	{
		
		EntryPoint<?> entryPoint = prog.findEntryPoint(entryPointName);

        ModelCheckerParameters parameters = generateParameters(generateBranchCoverageFormula(branchUnless, v), entryPoint);
        ModelCheckerController controller = new OnTheFlyCtlController(parameters);
        
        long before = System.currentTimeMillis();
        ModelcheckingResult res = controller.run();
        long after = System.currentTimeMillis();
        System.out.println(after-before + "ms");
		
        return res;
	}

	/**
	 * Replays a witness step by step to find which branch outcomes it takes. It starts at the
	 * initial state and always follows the first successor. The walk stops at a state with no
	 * successors or at a state already visited, which guards against cycles. For each step with an
	 * intermediate trace, the simulator replays that step and then reads each branch's coverage
	 * flags.
	 */
	private List<BranchUnlessPair> getBranchEvaluationsFromWitness(Counterexample witness) 
    {
    	PlcGenericSimulator sim = ((PlcGenericSimulator) witness.getHardwareSimulator());
    	
        List<BranchUnlessPair> result = new ArrayList<BranchUnlessPair>();
    
        List<CounterExampleState> visited = new ArrayList<CounterExampleState>();
        
        CounterExampleState s = (CounterExampleState) witness.getStateSpace()
                .getInitialState();

        while (s.getSuccessors().length > 0 && (!visited.contains(s))) 
        {
        	
            visited.add(s);

            List<IntermediateState> trace = s
            		.getIntermediateTraceTo(witness
                    .getStateSpace().getState(s.getSuccessors()[0]));

            
            if (trace != null) 
            {
            	
            	// Branch flags are reset before each step, so a flag equal to 1 shows an outcome
            	// taken during this step only. An outcome taken in several steps is added once for
            	// each of them.
            	sim.resetBranchVariables();
            		 	
            	 PlcSplitter splitter = sim.singleTraceSimulation(s, witness.getStateSpace());
            	 
            	 // When replay returns a splitter, the state is not advanced. Because s is already
            	 // in visited, the loop condition then ends the walk.
            	 if (splitter != null)
            	 {
            		 System.out.println("Warning: created splitter");
            		 System.out.println(splitter);
            		 continue;
            	 }
            	 
            	 
                // Scans all IR instructions, not only those of the main program, so outcomes in
                // other units can appear in the result.
                sim.getHardware().forEachIRInstruction(ins -> 
                {
                	if (ins instanceof BranchUnless)
                	{
                		if (((BranchUnless) ins).variableForBranchFalseCoverage.makeRValue().asLong() == 1)
                		{
                			result.add(new BranchUnlessPair((BranchUnless) ins, BranchUnlessValue.BFALSE));
                		}
                		if (((BranchUnless) ins).variableForBranchTrueCoverage.makeRValue().asLong() ==1)
                		{
                			result.add(new BranchUnlessPair((BranchUnless) ins,  BranchUnlessValue.BTRUE));
                		}
                		
                	}
                	

                });
            	 
            	 
            }

            s = (CounterExampleState) witness.getStateSpace().getState(s.getSuccessors()[0]);

        }

        // The final reset leaves the branch flags cleared for the simulator's next user.
        sim.resetBranchVariables();

        return result;
    }
    

	/**
	 * For a branch with coverage position 5 and outcome BTRUE this gives "EF (__UNLESS_5_TRUE)".
	 * Any other outcome gives the _FALSE variable.
	 */
	private String generateBranchCoverageFormula(BranchUnless i, BranchUnlessValue v)
	{
				
			return "EF (" + (v.equals(BranchUnlessValue.BTRUE) ? "__UNLESS_" + i.getCoveragePosition() +"_TRUE" : "__UNLESS_" + i.getCoveragePosition() +"_FALSE" ) + ")";
	}
	
    /**
     * For coverage position 4 this gives "EF(__INSTR_4)".
     */
    private String generateIRReachabilityFormula(PlcIRInstruction i)
	{		
				
			return "EF(__INSTR_" + i.getCoveragePosition() + ")";
		
	}

}
