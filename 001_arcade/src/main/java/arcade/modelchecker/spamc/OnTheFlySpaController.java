/*
 * Runs specification-automaton model checking over a simulated state space. conduct first runs
 * static analysis on a copy of the automaton, builds the simulator from its result, initializes
 * the automaton against the simulator's hardware and registers its atomics. It then loops: a fresh
 * StateSpace and SpaBasedModelChecker are built, the result is stored in statistics, a
 * counterexample or witness may be generated, and the simulator refines its abstraction from it,
 * repeating while refine returns true. The state space is kept in the inherited stateSpace field
 * so getCounterexampleGenerator can reach it.
 */
package arcade.modelchecker.spamc;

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
import arcade.simulator.Simulator;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.MemoryManagement;

import java.util.BitSet;
import java.util.Map;

/**
 * The controller handling the on-the-fly automaton-based model checking
 * approach.
 */
public class OnTheFlySpaController extends ModelCheckerController {

	/**
	 * Each timing field first holds a System.nanoTime start value and is then overwritten with the
	 * elapsed nanoseconds.
	 */
	private long timeStaticAnalysis;
	private long timeModelChecking;
	private long timeCounterExampleGeneration;

	private ConjunctionSpecAutomaton specAutomaton = null;

	/**
	 * Constructs a new specification automaton model checker.
	 *
	 * @param parameters
	 *            the model checking parameters containing, i.e., the
	 *            specification automaton and diagram.
	 */
	public OnTheFlySpaController(ModelCheckerParameters parameters) {
		super(parameters);
	}

	@Override
	protected ModelcheckingResult conduct() throws ParserException, InterruptedException, OutOfMemoryException,
			ExpressionResolverException {
		StaticAnalysisResult saResult = null;

		specAutomaton = getParameters().automaton;

		timeStaticAnalysis = System.nanoTime();
		// Analysis works on a copy, so the later initialize call and the checks act on
		// specAutomaton itself.
		saResult = doStaticAnalysis(new ConjunctionSpecAutomaton(specAutomaton));
		timeStaticAnalysis = System.nanoTime() - timeStaticAnalysis;

		Simulator simulator = getParameters().createSimulator(saResult);
		// Must precede prepareForModelChecking, since initialize assigns each inner automaton its
		// formula-element offset before the atomics and their count are handed to the simulator.
		specAutomaton.initialize(simulator.getHardware());
		simulator.prepareForModelChecking(specAutomaton.getAllAtomics(),
				specAutomaton.getNumberOfAllFormulaElements());
		simulator.determineHardwareDependentAPs();

		timeModelChecking = System.nanoTime();

		boolean rebuild = false;
		Counterexample counterexample = null;
		SpaBasedModelChecker modelChecker = null;
		try {
			// repeat model checking as long as the simulator refines its abstraction
			do {
				// Each pass builds the state space from scratch against the simulator's current,
				// possibly refined, abstraction.
				stateSpace = new StateSpace(simulator, getParameters().stateSpaceHashMaps);

				modelChecker = new SpaBasedModelChecker(stateSpace, specAutomaton);
				FormulaStatus mcResult = startModelChecking(modelChecker);

				// Overwritten on every pass, so only the last pass's generation time is reported.
				timeCounterExampleGeneration = System.nanoTime();
				counterexample = doGenerateCounterexample(simulator);
				timeCounterExampleGeneration = System.nanoTime() - timeCounterExampleGeneration;

				// Only a false result triggers refinement, using the counterexample of this pass,
				// which may be null.
				if (!mcResult.isTrue()) {
					rebuild = simulator.refine(counterexample);
				} else {
					rebuild = false;
				}

			} while (rebuild);

			if (modelChecker != null) {
				statistics.setAutomatonUnreachableStates(specAutomaton.getOriginallyUnreachableStates());
				statistics.setSpaTransitionUsage(modelChecker.getTransitionUsage());
			}
		} finally {
			// Runs even when checking throws, so partial timings still reach statistics; the
			// model-checking time spans every pass, including counterexample generation and
			// refinement.
			timeModelChecking = System.nanoTime() - timeModelChecking;
			statistics.setTimeStaticAnalysis(timeStaticAnalysis);
			statistics.setTimeModelChecker(timeModelChecking);
			statistics.setTimeCounterexampleGenerator(timeCounterExampleGeneration);
		}

		// Stored states are either dropped or kept for a memory measurement, depending on the
		// showMemoryConsumption parameter.
		if (!getParameters().showMemoryConsumption) {
			stateSpace.clearStates();
		} else {
			stateSpace.doMemTest();
		}

		updateFinalStatistics();
		return new ModelcheckingResult(ModelcheckingResult.ModelcheckingStatus.FINISHED, statistics, counterexample);
	}

	/**
	 * Returns null when the build failed or no trace exists: a universal automaton that holds has
	 * nothing to refute, and an existential one that fails has no witness. Otherwise it yields a
	 * counterexample for a failed universal check or a witness for a satisfied existential one.
	 */
	private Counterexample doGenerateCounterexample(Simulator simulator) {
		statistics.setGeneratedCounterExample(false);
		Counterexample counterexample = null;

		if (!statistics.isBuildSuccesfully()
				|| (specAutomaton.isUniversal() && statistics.getModelCheckingResult().isTrue())
				|| (!specAutomaton.isUniversal() && !statistics.getModelCheckingResult().isTrue())) {
			return counterexample;
		}

		// Skipped unless counterexamples are requested and a state space exists.
		if (getParameters().generateCounterexample && stateSpace != null) {
			CounterExampleGenerator cegenerator = getCounterexampleGenerator();
			CounterExampleStateSpace counterexampleStateSpace = cegenerator.generateCounterexample(simulator);
			// A null initial state means no trace was found, and the method returns null.
			if (counterexampleStateSpace.getInitialState() != null) {
				if (simulator instanceof PlcGenericSimulator) {
					PlcGenericSimulator sim = (PlcGenericSimulator) simulator;
					sim.setDeleteInputValues(false);
				}
				statistics.setGeneratedCounterExample(true);
				statistics.setNumberOfCounterExampleStates(counterexampleStateSpace.getNumberOfStatesStored());
				statistics.setNumberOfCounterExampleTransitions(counterexampleStateSpace.getNumberOfTransitions());
				// The cast holds because getCounterexampleGenerator in this class always creates a
				// SpaCounterExampleGenerator.
				Map<Long, BitSet> statesOfProductTrace = ((SpaCounterExampleGenerator) cegenerator)
						.getStatesOfProductTrace();
				// For an existential automaton the generated trace is a witness rather than a
				// counterexample.
				boolean isWitness = !specAutomaton.isUniversal();
				counterexample = new SpaCounterexample(counterexampleStateSpace, simulator, specAutomaton, isWitness,
						statesOfProductTrace);
			}
		}

		return counterexample;
	}

	@Override
	protected FormulaStatus startModelChecking(ModelChecker<?> modelChecker)
			throws OutOfMemoryException, InterruptedException {
		try {
			// Statistics are marked successful only after doModelChecking returns normally.
			FormulaStatus mcResult = modelChecker.doModelChecking();
			/* set results */
			statistics.setModelCheckingResult(mcResult);
			statistics.setBuildSuccesfully(true);
			return mcResult;
		} catch (OutOfMemoryError oome) {
			MemoryManagement.runGC();
			throw new OutOfMemoryException("State space is too large", oome);
		}
	}

	@Override
	protected CounterExampleGenerator getCounterexampleGenerator() {
		return new SpaCounterExampleGenerator(stateSpace, specAutomaton);
	}

	@Override
	protected Formula getFormula() {
		// SPA based model checker does not support this.
		return null;
	}

}
