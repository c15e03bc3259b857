/*
 * Runs a pt-LTL check with a refinement loop. It parses the formula, runs static analysis, creates
 * a simulator, parses the formula again and resolves it against the simulator's hardware. It then
 * builds a fresh StateSpace and OnTheFlyPtLtlModelChecker each pass until refinement and
 * abstraction adjustment stop asking for a rebuild. Timings go into the inherited statistics. The
 * counterexample of the last pass is then replayed, the state space is cleared or measured, and
 * the result is returned. getCounterexampleGenerator and getFormula expose the current stateSpace
 * and formula fields.
 */
package arcade.modelchecker.onthefly.ptltl;

import arcade.core.MessageService;
import arcade.core.Problem;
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
import arcade.parser.ptltl.LtlFormula;
import arcade.simulator.Simulator;
import arcade.simulator.plc.PlcBooleanAbstraction;
import arcade.simulator.plc.PlcModularAbstraction;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.MemoryManagement;

import java.util.Collection;

public class OnTheFlyPtLtlController extends ModelCheckerController {
  private LtlFormula formula = null;

  /**
   * Holds the start time in nanoseconds until static analysis ends, then the elapsed duration.
   */
  private long timeStaticAnalysis;

  private long timeModelChecking;

  private long timeCounterExampleGeneration;

  public OnTheFlyPtLtlController(final ModelCheckerParameters parameters) {
    super(parameters);
  }

  @Override
  protected final ModelcheckingResult conduct() throws ParserException,
          InterruptedException, OutOfMemoryException,
          ExpressionResolverException {

    // This first instance is only used for static analysis.
    formula = new LtlFormula(getParameters().formula);
    formula.setFormulaString(getParameters().formula);

    timeStaticAnalysis = System.nanoTime();
    final StaticAnalysisResult saResult = doStaticAnalysis(formula);
    timeStaticAnalysis = System.nanoTime() - timeStaticAnalysis;

    Simulator simulator = getParameters().createSimulator(saResult);

    // The second instance is the one resolved against the hardware and handed to the checkers and
    // the counterexample generator.
    formula = new LtlFormula(getParameters().formula);
    formula.setFormulaString(getParameters().formula);

    formula.resolveAddrAndCreateTree(simulator.getHardware());
    // The simulator must learn the atomics and the number of formula elements before any
    // StateSpace is built on it.
    simulator.prepareForModelChecking(formula.getAtomics(), formula
            .getNumberOfFormulaElements());
    OnTheFlyPtLtlModelChecker modelChecker;
    FormulaStatus mcResult;
    boolean rebuild;
    // The measured span covers every refinement pass, including counterexample generation inside
    // the loop.
    timeModelChecking = System.nanoTime();
    Counterexample counterexample = null;
    try {
      do {

        // A new state space and checker are made for each pass, so nothing from a pass before
        // refinement is reused.
        stateSpace = new StateSpace(simulator, getParameters().stateSpaceHashMaps);
        modelChecker = new OnTheFlyPtLtlModelChecker(stateSpace, formula);
        mcResult = null;
        try {
          mcResult = startModelChecking(modelChecker);
        }
        catch (OutOfMemoryException e) {
          throw e;
        }
        catch (Exception e) {
          // When the program has recorded problems, they replace the original cause. The message
          // joins them with blank lines and drops the last separator, e.g. "A" and "B" give
          // "A\n\nB".
          final Collection<Problem> problems = simulator.getProgram().getProblems();
          if (problems.size() > 0) {
            throw new RuntimeException() {
							private static final long serialVersionUID = 4396791466251802891L;

							@Override
              public String getMessage() {
                String msg = "";
                for (Problem problem : problems) {
                  msg = msg + problem.getMessage() + "\n\n";
                }
                msg = msg.substring(0, msg.length() - 2);
                return msg;
              }
            };
          }
          else {
            throw new RuntimeException(e);
          }
        }
        // mcResult is non-null here because every exception above is rethrown. refine receives the
        // counterexample found in this pass.
        if (!mcResult.isTrue()) {
          // Stays null when the checker left no counterexample state space, and refine is then
          // called with null.
          counterexample = modelChecker.getCounterexample() != null
                  ? this.generateCounterexample(simulator, saResult, modelChecker.getCounterexample())
                  : null;
          rebuild = simulator.refine(counterexample);
        }
        else {
          // A TRUE result ends the loop.
          rebuild = false;
        }
        // When no further pass follows, the counterexample of this pass is built from the
        // checker's state space for the result.
        if (!rebuild && modelChecker.getCounterexample() != null) {
          counterexample = this.generateCounterexample(simulator, saResult,
                  modelChecker.getCounterexample());
        }
        // A requested rebuild can still be cancelled here. Each enabled abstraction adjusts itself
        // on the counterexample's state space, and &= keeps the rebuild only if every adjustment
        // returns true.
        if (rebuild && (simulator instanceof PlcGenericSimulator)) {
          PlcGenericSimulator sim = (PlcGenericSimulator) simulator;
          if (sim.getParameters().booleanAbstraction) {
            counterexample = this.generateCounterexample(simulator,
                    saResult, modelChecker.getCounterexample());
            rebuild &= PlcBooleanAbstraction.adjustAbstractions(sim,
                    counterexample.getStateSpace(), formula, true);
          }
          if (sim.getParameters().modularAbstraction) {
            counterexample = this.generateCounterexample(simulator,
                    saResult, modelChecker.getCounterexample());
            rebuild &= PlcModularAbstraction.adjustAbstractions(sim,
                    counterexample.getStateSpace(), formula, true);
          }

        }
      } while (rebuild);
    } finally {
    // Placed in finally so the timings reach the statistics even when a pass throws.
    timeModelChecking = System.nanoTime() - timeModelChecking;
    statistics.setTimeStaticAnalysis(timeStaticAnalysis);
    statistics.setTimeModelChecker(timeModelChecking);
    statistics.setTimeCounterexampleGenerator(timeCounterExampleGeneration);
    }

    // Replayed against the simulator as it stands after the final pass.
    if (counterexample != null) {
      counterexample = this
              .replayCounterExample(counterexample, simulator);
    }
    // Either the states are released, or a memory test is run on them when memory consumption
    // should be shown.
    if (!getParameters().showMemoryConsumption) {
      stateSpace.clearStates();
    }
    else {
      stateSpace.doMemTest();
    }
    this.updateFinalStatistics();

    // A normal return is always FINISHED; the formula's truth value sits in the statistics.
    return new ModelcheckingResult(ModelcheckingResult.ModelcheckingStatus.FINISHED, statistics,
            counterexample);

  }

  @Override
  protected final FormulaStatus startModelChecking(final ModelChecker<?> modelChecker)
          throws OutOfMemoryException, InterruptedException {
    try {
    	ProgramOrganizationUnit pou = getParameters().simulatorParameters.entryPoint;			
		// Logs the entry point's source, its name and the formula string before checking starts.
		MessageService.getInstance().logModelCheckingStart(pou.getSourcePosition().getSourceDescriptor(), pou.getEntryPointName(), getParameters().formula);

      
      final FormulaStatus doModelCheckingResult = modelChecker
              .doModelChecking();
      // Result and build success are recorded only when doModelChecking returns; an interrupt
      // propagates without them.
      statistics.setModelCheckingResult(doModelCheckingResult);
      statistics.setBuildSuccesfully(true);
      return doModelCheckingResult;

    }
    catch (final OutOfMemoryError oome) {
      // The error is turned into the checked OutOfMemoryException after a collection attempt,
      // which conduct passes on unwrapped.
      MemoryManagement.runGC();
      throw new OutOfMemoryException("State space is too large", oome);
    }
  }

  /**
   * Builds an invariant-style counterexample for the formula's root node over the given state
   * space.
   */
  private static class PtLtlCounterExampleGenerator extends CounterExampleGenerator {
    LtlFormula formula;

    PtLtlCounterExampleGenerator(final StateSpace stateSpace, final LtlFormula formula) {
      super(stateSpace);
      this.formula = formula;
    }

    @Override
    public CounterExampleStateSpace generateCounterexample(
            final Simulator sim) {
      return generateInvariantCounterExample(sim, formula
              .getLTLTreeRootNodeId());
    }
  }

  @Override
  public CounterExampleGenerator getCounterexampleGenerator() {
    // A new generator is made on each call, bound to whichever stateSpace and formula the latest
    // pass left.
    return new PtLtlCounterExampleGenerator(stateSpace, formula);

  }

  @Override
  protected Formula getFormula() {
    return formula;
  }
}
