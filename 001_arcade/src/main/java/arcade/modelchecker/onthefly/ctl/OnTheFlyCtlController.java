/*
 * Runs CTL model checking of a PLC program. It parses the formula, runs static analysis, creates a
 * simulator, then loops: it builds a state space, picks a checker from the formula kind and the
 * simulator type, checks, derives a counterexample and lets the simulator refine. The loop repeats
 * while a rebuild is requested, and stops after one pass for the BMC and CHC checkers. The
 * inherited stateSpace and statistics are shared by every method here. The formula field is only
 * set inside conduct, so startModelChecking and getCounterexampleGenerator depend on conduct
 * having run first.
 */
package arcade.modelchecker.onthefly.ctl;

import arcade.core.MessageService;
import arcade.core.Problem;
import arcade.errors.ShouldNotBeReachableError;
import arcade.exceptions.ExpressionResolverException;
import arcade.exceptions.OutOfMemoryException;
import arcade.exceptions.ParserException;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.Formula;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.ModelCheckerController;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.onthefly.CounterExampleGenerator;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.CtlParser;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.Labels;
import arcade.simulator.Simulator;
import arcade.simulator.plc.PlcBooleanAbstraction;
import arcade.simulator.plc.PlcModularAbstraction;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.analyses.PredicateStateSpace;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.smt.cbmc.sim.PlcBmcSimulator;
import arcade.simulator.plc.st.smt.chc.PlcChcSimulator;
import arcade.simulator.plc.st.smt.export.PlcExportSimulator;
import arcade.simulator.plc.st.smt_old.pa.PlcPASimulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.MemoryManagement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

public class OnTheFlyCtlController extends ModelCheckerController {
	
	/**
	 * Reassigned by conduct on each parse; startModelChecking reads its CTL class and invariant
	 * flag, and getCounterexampleGenerator binds to it.
	 */
	private CtlFormula formula = null;
	/**
	 * Each timing field first holds a System.nanoTime start stamp, then is overwritten with the
	 * elapsed nanoseconds.
	 */
	private long timeStaticAnalysis;
	private long timeModelChecking;
	private long timeCounterExampleGeneration;

	public OnTheFlyCtlController(final ModelCheckerParameters parameters) {
		super(parameters);
	}

	@Override
	protected final ModelcheckingResult conduct() throws ParserException, InterruptedException, OutOfMemoryException, ExpressionResolverException {
		
		CtlParser parser = new CtlParser();
				
		// This first parse feeds only the static analysis below.
		formula = parser.parseFormula(getParameters().formula);
		formula.setFormulaString(getParameters().formula);

		timeStaticAnalysis = System.nanoTime();

		StaticAnalysisResult saResult = doStaticAnalysis(formula);
		timeStaticAnalysis = System.nanoTime() - timeStaticAnalysis;
		
		//Create Simulator
		Simulator simulator = getParameters().createSimulator(saResult);

		// The formula is parsed again after the simulator exists, so address resolution and tree
		// building work on a new instance rather than the one static analysis used.
		formula = parser.parseFormula(getParameters().formula);
		formula.setFormulaString(getParameters().formula);

		//Resolve addresses and create tree
		formula.resolveAddrAndCreateTree(simulator.getHardware());

		//Do the preparation for model checking
		simulator.prepareForModelChecking(formula.getAtomics(), formula.getNumberOfFormulaElements());
		
		//Determine hardware dependent APs (e.g. OUT.1024 <= 456)
		simulator.determineHardwareDependentAPs();

		timeModelChecking = System.nanoTime();

		Counterexample counterexample = null;
		ModelChecker<? extends Formula> modelChecker;
		boolean rebuild;

		try {
			do {
				// A new state space is built on every pass, so each refinement is explored from
				// scratch.
				stateSpace = new StateSpace(simulator, getParameters().stateSpaceHashMaps);

				//If we have an invariant, we need an invariant checker
				if(formula.isInvariant()){	
					// PlcPASimulator is tested before the predicate-abstraction branch, so it
					// always gets the plain on-the-fly invariant checker.
					if (simulator instanceof PlcPASimulator) {
						modelChecker = new OnTheFlyInvariantChecker((stateSpace), formula);
					} else if(simulator instanceof PlcGenericSimulator && ((PlcGenericSimulator)simulator).getParameters().predicateAbstraction)
						modelChecker = new PredicateStateSpace(stateSpace, (PlcGenericSimulator)simulator, formula);
					else if (simulator instanceof PlcBmcSimulator) {
						// The unrolling bound comes from the simulator's own parameters.
						modelChecker = new BmcInvariantChecker((PlcBmcSimulator) simulator, formula, simulator.getParameters().bmcCycleBound);
					} else if (simulator instanceof PlcChcSimulator) {
						modelChecker = new ChcInvariantChecker((PlcChcSimulator) simulator, formula);
					} else if (simulator instanceof PlcExportSimulator) {
						modelChecker = new InvariantMcJobExporter((PlcExportSimulator) simulator, formula);
					} else {
						modelChecker = new OnTheFlyInvariantChecker(stateSpace, formula);
					}
				}else{
					modelChecker = new OnTheFlyCtlModelChecker(stateSpace, formula);
				}

				FormulaStatus mcResult = null;

				// Interruption and out-of-memory propagate unchanged; any other exception becomes
				// a RuntimeException whose message lists the program's problems, the stack trace
				// and the exception message, each followed by a blank line.
				try {
					mcResult = startModelChecking(modelChecker);
				} catch (final InterruptedException e) {
					throw e;
				} catch (final OutOfMemoryException e) {
					throw e;
				} catch (final Exception e) {
					final Collection<Problem> problems = simulator.getProgram().getProblems();

					StringBuilder msgBuilder = new StringBuilder("");

					for (final Problem problem : problems) {
						msgBuilder.append(problem.getMessage() + "\n\n");
					}

					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);

					e.printStackTrace(pw);
					msgBuilder.append(sw.toString() + "\n\n");
					msgBuilder.append(e.getMessage() + "\n\n");

					//strip the trailing separator
					int len = msgBuilder.length();
					// Removes the final "\n\n"; it is always present because the exception message
					// is always appended with it just before.
					msgBuilder.delete(len - 2, len);

					throw new RuntimeException(msgBuilder.toString());
				}

				statistics.setGeneratedCounterExample(false);

				timeCounterExampleGeneration = System.nanoTime();
				// A counterexample is only attempted when the last check recorded a successful
				// build.
				if (statistics.isBuildSuccesfully()) {
					if(formula.isInvariant()){
						// Statistics hold the verdict for the formula itself, so a counterexample
						// is produced when an AG invariant is false or a non-AG invariant is true.
						// For example, AG with result false gives true == true, so a trace is
						// extracted.
						if(formula.isAGInvariant() == !statistics.getModelCheckingResult().isTrue()){
							if (simulator instanceof PlcBmcSimulator) {
								counterexample = ((PlcBmcSimulator) simulator).extractCounterexample(formula);
							} else if (simulator instanceof PlcChcSimulator) {
								counterexample = ((PlcChcSimulator) simulator).extractCounterexample(formula);
							} else {
								counterexample = generateCounterexample(simulator, saResult, null);
							}
						}
					}else{
						counterexample = generateCounterexample(simulator, saResult, null);
					}
				}

				timeCounterExampleGeneration = System.nanoTime() - timeCounterExampleGeneration;

				// mcResult is the raw checker verdict, which is not inverted for ECTL invariants.
				// The counterexample passed to refine may still be null.
				if (!mcResult.isTrue()) {
					rebuild = simulator.refine(counterexample);
				} else {
					rebuild = false;
				}

				// For generic, non-PA simulators, rebuild is ANDed with each enabled abstraction
				// adjustment, so an adjustment that returns false ends the loop.
				if (rebuild
						&& simulator instanceof PlcGenericSimulator
						&& !(simulator instanceof PlcPASimulator)) {

					final PlcGenericSimulator sim = (PlcGenericSimulator) simulator;

					if (sim.getParameters().booleanAbstraction) {
						// adjust the boolean abstraction; it needs the trace even when none is reported
						CounterExampleStateSpace ceSpace = getCounterexampleGenerator().generateCounterexample(simulator);
						// The reported counterexample is replaced with one built from this trace.
						counterexample = generateCounterexample(simulator, saResult, ceSpace);
						rebuild &= PlcBooleanAbstraction.adjustAbstractions(	sim,
								ceSpace,
								formula,
								false);
					}

					if (sim.getParameters().modularAbstraction) {
						// adjust the modular abstraction
						CounterExampleStateSpace ceSpace = getCounterexampleGenerator().generateCounterexample(simulator);
						counterexample = generateCounterexample(simulator, saResult, ceSpace);
						rebuild &= PlcModularAbstraction.adjustAbstractions(	sim,
								ceSpace,
								formula,
								false);
					}
				}
			} while (!(modelChecker instanceof BmcInvariantChecker || modelChecker instanceof ChcInvariantChecker) && rebuild);

			// For PA simulators the counterexample is discarded on a true result. Otherwise it is
			// rebuilt by replaying with input values retained.
			if (simulator instanceof PlcPASimulator) {
				if (statistics.getModelCheckingResult().isTrue()) {
					counterexample = null;
				} else {
					PlcPASimulator plcPASimulator = (PlcPASimulator) simulator;
					plcPASimulator.setDeleteInputValues(false);
					CounterExampleStateSpace newStateSpace = plcPASimulator.replay();
					counterexample = new Counterexample(newStateSpace, simulator, getFormula(), statistics.getModelCheckingResult().isTrue());
				}
			}

		} finally {

			// Runs even when checking throws, so the timings reach the statistics on failure too.
			timeModelChecking = System.nanoTime() - timeModelChecking;

			//Updates Statistics
			statistics.setTimeStaticAnalysis(timeStaticAnalysis);
			statistics.setTimeModelChecker(timeModelChecking);
			statistics.setTimeCounterexampleGenerator(timeCounterExampleGeneration);
		}

		if (counterexample != null) {
			// Every non-null counterexample is replayed against the simulator before it is
			// returned.
			counterexample = this.replayCounterExample(counterexample, simulator);
		}

		// States are freed unless memory consumption is to be shown, in which case the memory test
		// runs over them instead.
		if (!getParameters().showMemoryConsumption) {
			stateSpace.clearStates();
		} else {
			stateSpace.doMemTest();
		}

		updateFinalStatistics();

		simulator.compressor.printTotals();

		return new ModelcheckingResult(ModelcheckingResult.ModelcheckingStatus.FINISHED, statistics, counterexample);
	}

	@Override
	protected final FormulaStatus startModelChecking(final ModelChecker<?> modelChecker) throws OutOfMemoryException, InterruptedException {
		try {
			// The entry point and the formula text are logged before checking starts.
			final ProgramOrganizationUnit pou = getParameters().simulatorParameters.entryPoint;

			MessageService.getInstance().logModelCheckingStart(	pou.getSourcePosition()
					.getSourceDescriptor(),
					pou.getEntryPointName(),
					getParameters().formula);

			FormulaStatus result = modelChecker.doModelChecking();
			
			// The raw verdict is returned to conduct, while the statistics below receive the
			// possibly inverted one.
			final FormulaStatus doModelCheckingResult = result;

			//ECTL invariants are checked via their negation, so the result is inverted
			if (formula.getCtlClass() == Labels.CtlClass.ECTL && formula.isInvariant()) {
				if (result == FormulaStatus.TRUE) {
					result = FormulaStatus.FALSE;
				} else if (result == FormulaStatus.FALSE) {
					result = FormulaStatus.TRUE;
				} else {
					// For ECTL invariants, any status other than TRUE or FALSE is treated as
					// impossible.
					throw new ShouldNotBeReachableError();
				}
			}

			statistics.setModelCheckingResult(result);
			// Marks the build successful only after the checker returned normally; conduct tests
			// this flag before generating counterexamples.
			statistics.setBuildSuccesfully(true);

			return doModelCheckingResult;
		} catch (final OutOfMemoryError oome) {
			MemoryManagement.runGC();
			throw new OutOfMemoryException("State space is too large", oome);
		}
	}
	
	@Override
	public CounterExampleGenerator getCounterexampleGenerator() {
		// A new generator is created on every call, bound to the current stateSpace and formula,
		// so it follows the state space rebuilt on each loop pass.
		return new CtlCounterExampleGenerator(stateSpace, formula);
	}
	
	@Override
	protected Formula getFormula() {
		return formula;
	}

}
