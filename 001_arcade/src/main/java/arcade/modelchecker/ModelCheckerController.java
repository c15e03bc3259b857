/*
 * Base for model checker runs: a static entry point always runs the on-the-fly CTL controller, and
 * run() wraps the subclass's conduct() so that any exception or assertion failure becomes a
 * cancelled result carrying a detailed error report. Subclasses set the shared stateSpace and fill
 * statistics. Before checking they can use the static analysis helper, and afterwards the helpers
 * for counterexample generation and replay. Statistics are copied from the state space on demand,
 * and every method that reads stateSpace checks it for null except updateFinalStatistics.
 */
package arcade.modelchecker;

import arcade.core.MessageService;
import arcade.exceptions.ExpressionResolverException;
import arcade.exceptions.OutOfMemoryException;
import arcade.exceptions.ParserException;
import arcade.exceptions.ReportableException;
import arcade.exceptions.reportableinformations.ReportableReflectionInformation;
import arcade.exceptions.reportableinformations.SourceInformation;
import arcade.modelchecker.onthefly.CounterExampleGenerator;
import arcade.modelchecker.onthefly.CounterexampleReplay;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;
import arcade.simulator.Simulator;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.smt_old.pa.PlcPASimulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.StateSpace;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.CompactFormatter;
import arcade.util.SourceDescriptor;
import arcade.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Abstract controller / super class for running the model checker, ie. for parsing the formula,
 * initializing the simulator, doing the model checking and outputting the result.
 */
public abstract class ModelCheckerController {
  private static Logger logger = Logger.getLogger("arcade.modelchecker");
  
  private ModelCheckerParameters parameters;
  
  /**
   * Do the set up and then run the model checker.
   * 
   * @param parameters
   *          The parameters for the model checker.
   * @param printResults
   *          Whether to print the results to the system or not.
   * @return The result of the model checking if everything went well.
   */
  public static ModelcheckingResult runModelChecking(ModelCheckerParameters parameters, boolean printResults) {
    // The concrete controller is fixed to the on-the-fly CTL one, whatever the parameters hold.
    ModelCheckerController modelChecker = new OnTheFlyCtlController(parameters);
    ModelcheckingResult result = modelChecker.run();
    MessageService.getInstance().logModelCheckingResult(result);
    if (printResults) {
      // Prints the stored state count and true or false for the formula, or null when no result
      // was recorded, e.g. "(Results: 120 states stored, formula is true)".
      System.out.println("(Results: " + result.getStatistics().getNumberOfStatesStored() + " states stored, formula is " + (result.getStatistics().getModelCheckingResult() != null ? result.getStatistics().getModelCheckingResult().isTrue() : null) + ")");
    }
    return result;
  }

  /**
   * Stays null until a subclass assigns it; the reporting and statistics code checks for null
   * before using it.
   */
  protected StateSpace stateSpace = null;
  
  /**
   * The statistics object for keeping track of the states and transitions of the state space, as well as the total time consumption
  */
  protected ModelcheckingStatisticsModel statistics;
  
  public ModelCheckerController(ModelCheckerParameters parameters) {
    this.parameters = parameters;
    statistics = new ModelcheckingStatisticsModel(parameters);
  }
  
  /**
   * Get the parameters used for generating the model checker.
   * @return The parameters used for generating the model checker.
   */
  public ModelCheckerParameters getParameters() {
    return this.parameters;
  }

  /**
   * Returns conduct()'s result on success; otherwise the failure is turned into a CANCEL result
   * instead of propagating, and only errors other than AssertionError still escape.
   */
  public ModelcheckingResult run() {
    try {
      return conduct();
    } catch (Exception | AssertionError t) {
      // Follows getCause to the end of the chain, so an InterruptedException wrapped several times
      // is still recognised, and the report is built around the innermost cause.
      Throwable currentException = t, nextException = t.getCause();
      while (nextException != null) {
        currentException = nextException;
        nextException = currentException.getCause();
      }
      Throwable innermostException = currentException;
      if (innermostException instanceof InterruptedException) {
        if(logger.isLoggable(Level.INFO)) logger.info("Model checking interrupted: " + CompactFormatter.getStackTrace(t));
        // An interruption counts as a plain cancellation, so no error report is attached.
        return new ModelcheckingResult(ModelcheckingResult.ModelcheckingStatus.CANCEL, statistics);
      }
      if(logger.isLoggable(Level.SEVERE)) logger.severe("Model checking exception: " + CompactFormatter.getStackTrace(t));
      if(logger.isLoggable(Level.INFO)) logger.info("Model checking interrupted: " + CompactFormatter.getStackTrace(t));
      ReportableException reportable = new ReportableException(innermostException);

      final String formulaString = parameters.formula;
      reportable.addReportableInformation(new ReportableException.ReportableInformation("Formula") {
        @Override
        public String toString() {
          return formulaString;
        }
      });
      reportable.addReportableInformation(new ReportableException.ReportableInformation(
          "Statespace information") {
        // Built on each call from the live statistics, so the text reflects the counts at
        // rendering time; it also triggers doMemTest on the state space when one exists.
        @Override
        public String toString() {
          String s = "";
          if (statistics != null) {
            // Any comma in the formatted number becomes a dot, e.g. a formatted 1,234,567 becomes
            // 1.234.567.
            s += "Number of states: "
                + StringUtil.formatNumber(statistics.getNumberOfStatesStored())
                    .replaceAll(",", ".");
            s += " stored, "
                + StringUtil.formatNumber(statistics.getNumberOfStatesCreated())
                    .replaceAll(",", ".");
            s += " created, "
                + StringUtil.formatNumber(statistics.getNumberOfStatesOpen()).replaceAll(",", ".")
                + " open";
          }
          if (stateSpace != null) stateSpace.doMemTest();
          return s;
        }

        @Override
        public String getFullInformation() {
          String s = toString();
          if (statistics != null) {
            // The timer value is divided by 10^9 before being labelled as seconds.
            s += "\nTime: " + (statistics.getTimeModelChecker() / (1000 * 1000 * 1000)) + " s";
          }
          if (stateSpace != null) s += "\nSize: " + (stateSpace.getSizeOfStateSpace()) + " kByte";
          return s;
        }
      });
      // The same summary, with time and size, is also printed to standard output right away.
      String s = "";
      if (statistics != null) {
        s += "Number of states: "
            + StringUtil.formatNumber(statistics.getNumberOfStatesStored()).replaceAll(",", ".");
        s += " stored, "
            + StringUtil.formatNumber(statistics.getNumberOfStatesCreated()).replaceAll(",", ".");
        s += " created, "
            + StringUtil.formatNumber(statistics.getNumberOfStatesOpen()).replaceAll(",", ".") + " open";
        s += "\nTime: " + (statistics.getTimeModelChecker() / (1000 * 1000 * 1000)) + " s";
      }
      if (stateSpace != null) s += "\nSize: " + (stateSpace.getSizeOfStateSpace()) + " kByte";
      System.out.println(s);
      // Attaches each source of the entry point's program as its own entry, with its lines joined
      // by newlines.
      for (Map.Entry<SourceDescriptor, Vector<String>> descWithSource : parameters.simulatorParameters.entryPoint
          .getProgram().getProgramSources().entrySet()) {
        reportable.addReportableInformation(new SourceInformation(descWithSource.getKey(),
            descWithSource.getValue().stream().collect(Collectors.joining("\n"))));
      }

      // Lists the public fields of the model checker, simulator and static analyzer parameter
      // objects.
      reportable.addReportableInformation(new ReportableReflectionInformation("Preferences",
          "The preferences that were active when the error occurred.", getParameters(),
          getParameters().simulatorParameters, parameters.staticAnalyzerParameters));
      return new ModelcheckingResult(ModelcheckingResult.ModelcheckingStatus.CANCEL, statistics, reportable);
    }
  }

  protected abstract FormulaStatus startModelChecking(ModelChecker<?> modelChecker)
      throws OutOfMemoryException, InterruptedException;

  protected abstract CounterExampleGenerator getCounterexampleGenerator();

  protected abstract Formula getFormula();

  /**
   * 
   * @param s the simulator used for generating the counterexample
   * @return The produced counterexample, may be null if something went wrong or if no
   *         counterexample was actually specified. To find out, whether a counterexample was
   *         specified, you can call parameters.generateCounterexample
   */
  protected final Counterexample generateCounterexample(Simulator s,
      StaticAnalysisResult saResult, CounterExampleStateSpace counterExampleStateSpace) {
    // Nothing is produced unless counterexamples were requested and a state space exists; a
    // supplied counterexample state space skips the subclass generator.
    if (parameters.generateCounterexample && stateSpace != null) {
      if (counterExampleStateSpace == null) {
        CounterExampleGenerator cegenerator = getCounterexampleGenerator();
        counterExampleStateSpace = cegenerator.generateCounterexample(s);
      }
      // A result with no initial state yields null and leaves the counterexample statistics
      // untouched.
      if (counterExampleStateSpace.getInitialState() == null)
        return null;
      statistics.setGeneratedCounterExample(true);
      statistics.setNumberOfCounterExampleStates(counterExampleStateSpace.getNumberOfStatesStored());
      statistics.setNumberOfCounterExampleTransitions(counterExampleStateSpace
          .getNumberOfTransitions());
      // The witness flag comes from the recorded model checking result, which must therefore be
      // set before this call.
      return new Counterexample(counterExampleStateSpace, s, getFormula(), statistics.getModelCheckingResult()
          .isTrue());
    } else {
      return null;
    }
  }
  
  protected final StaticAnalysisResult doStaticAnalysis(Formula formula) throws InterruptedException, ParserException, ExpressionResolverException {
    // Returns null both when static analysis is disabled and when the program cannot create an
    // analyzer, so callers must accept a null result.
    if(!parameters.staticAnalyzerParameters.staticAnalyzerEnabled) return null;
    
    StaticAnalyzer staticAnalyzer = parameters.simulatorParameters.entryPoint.getProgram()
        .createStaticAnalyzer(parameters.simulatorParameters, parameters.staticAnalyzerParameters);

    if (staticAnalyzer == null) {
      MessageService.println(MessageService.MessageStyle.RED, "Could not run static analysis.");
      return null;
    }
    // Resolving the formula against the analyzer's hardware must come first, because the addresses
    // handed to the analyzer on the next line are read from that hardware's resolver.
    formula.resolveAddrAndCreateTree(staticAnalyzer.getHardware());
    staticAnalyzer.setAddressesInFormula(staticAnalyzer.getHardware().
        getHardwareDependentExpressionResolver().getAddressesInFormula());
    
    if (parameters.staticAnalyzerParameters.slicingEnabled) {
      HashSet<Integer> linesToSlice = new HashSet<>();
      // Collects each LINE=n term of the formula after removing spaces, e.g. "LINE = 42" becomes
      // "LINE=42" and adds 42; a digit run beyond int range makes parseInt throw
      // NumberFormatException.
      if (parameters.formula.contains("LINE")) {
        Pattern pattern = Pattern.compile("LINE=[0-9]+");
        Matcher matcher = pattern.matcher(parameters.formula.replaceAll(" ", ""));
        while (matcher.find()) {
          String line = matcher.group().substring(matcher.group().indexOf("=") + 1);
          linesToSlice.add(Integer.parseInt(line));
        }
      }
      // The lines are tied to the entry point's source descriptor, and the memory locations used
      // in the formula's propositions are also passed as slicing targets.
      staticAnalyzer.setLinesToSlice(linesToSlice, parameters.simulatorParameters.entryPoint.getSourcePosition().getSourceDescriptor());
      staticAnalyzer.setAdressesForSlicingOnce(staticAnalyzer.getMemoryLocationsInPropositions());
    }
    return staticAnalyzer.doStaticAnalysis();
  }

  /**
   * The actual check, implemented by subclasses; run() is the public entry that wraps it.
   */
  protected abstract ModelcheckingResult conduct() throws ParserException, InterruptedException,
      OutOfMemoryException, ExpressionResolverException;

  public ModelcheckingStatisticsModel getStatistics() {
    // Refreshes the counts from the state space first, so callers polling during a run see current
    // progress.
    this.updateProgressStatistics();
    return this.statistics;
  }

  /**
   * Unlike updateProgressStatistics, this reads stateSpace without a null check, so it requires a
   * state space to be set.
   */
  protected void updateFinalStatistics() {
    updateProgressStatistics();

    statistics.setNumberOfRevisits(stateSpace.getNumberOfRevisits());
    statistics.setNumberOfTransitions(stateSpace.getNumberOfTransitions());
    statistics.setSizeOfStateSpace(stateSpace.getSizeOfStateSpace());
  }

  protected void updateProgressStatistics() {
    // Until a state space exists, the statistics keep their earlier values.
    if (stateSpace == null)
      return;
    statistics.setNumberOfMaximumStatesOpened(stateSpace.getNumberOfMaximumStatesOpened());
    statistics.setNumberOfStatesCreated(stateSpace.getNumberOfStatesCreated());
    statistics.setNumberOfStatesOpen(stateSpace.getNumberOfStatesOpen());
    statistics.setNumberOfRevisits(stateSpace.getNumberOfRevisits());
    statistics.setNumberOfStatesStored(stateSpace.getNumberOfStatesStored());

  }

  /**
   * Replays the counterexample on a generic, non-abstracted simulator. The simulator has to be
   * the one that was used to create the counter example.
   * @param ce the counterexample to replay
   * @param sim the simulator used to create the counterexample
   * @return the replayed counterexample, or the given one if no replay was done
   */
  protected Counterexample replayCounterExample(Counterexample ce, Simulator sim) {
    // Replay happens only for a PlcGenericSimulator that is not a PlcPASimulator and runs without
    // boolean abstraction; every other case returns the given counterexample unchanged.
    if (sim instanceof PlcGenericSimulator && !(sim instanceof PlcPASimulator)) {
      PlcGenericSimulator genSim = (PlcGenericSimulator) sim;
      if (!genSim.getParameters().booleanAbstraction) {
        CounterExampleStateSpace resSpace;
        // Input value deletion is switched off on the simulator before replaying and is not
        // switched back afterwards.
        genSim.setDeleteInputValues(false);
        resSpace = CounterexampleReplay.replayUsingEntailment(ce.getStateSpace(), sim);
        assert(resSpace != null);
        // The replayed state space keeps the original formula and witness flag.
        Counterexample result = new Counterexample(resSpace, sim,
            ce.getFormula(), ce.isWitness());
        return result;
      } else {
        return ce;
      }
    } else {
      return ce;
    }
  }
}
