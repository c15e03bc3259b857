package arcade.simulator.plc.analyses.coverage_testgen;

import arcade.exceptions.ReportableException;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.ModelCheckerController;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;
import arcade.simulator.EntryPoint;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.analyses.coverage_testgen.results.CoverageResult;
import arcade.simulator.plc.analyses.coverage_testgen.results.TimeExceededException;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.util.ProgressMonitor;
import arcade.util.parameters.MapParameterSource;
import arcade.util.parameters.ParameterSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Class to cover input values from input domain to Instructions and or conditions.\ Given an valuation via the type
 * parameter T it will use Model Checking to determine if this value is reachable.
 *
 * Values are chosen from the input domain by chooseCurrent. Reachable values are handled by handleTrueCase,
 * unreachable ones by handleFalseCase. At the end the method generateResult is executed.
 *
 * @param <T>
 *            Represents the given Input domain
 */
public abstract class ModelCheckingBasedCoverageTester<T> {

    /**
     * All input values that need to be covered.
     */
    protected List<T> instances;

    /**
     * Simulator with the current input program.
     */
    protected PlcGenericSimulator sim;

    /**
     * Name of the entry point of the input program.
     */
    protected String entryPoint = null;

    /**
     * Time of the last execution
     */
    protected long lastTime;

    /**
     * Number of Modelcheck Calls
     */
    public int mcCalls;

    /**
     * Name of the object
     */
    public String name;

    /**
     * Summed execution time for unreachable values
     */
    public long totalUnreachableTime;

    /**
     * Summed execution time for reachable values
     */
    public long totCaseGenTime;

    /**
     * Execution time of the preparation and the static analysis
     */
    public long totPrepAndAnaTime;

    /**
     * Upper bound in milliseconds for one conduct run; the default of 300000 is five minutes.
     * setMaximalTime replaces it.
     */
    private long timeLimit = 300000;

    /**
     * Monitor for information about unreached amount of work.
     */
    protected Optional<ProgressMonitor> monitor;

    /**
     * Boolean if static analysis is enabled (true), false otherweise.
     */
    private boolean preSA;

    /**
     * Creates a new Tester
     *
     * @param instances
     *            The input values that need to be covered
     * @param sim
     *            The simulator of the input program
     * @param entryPoint
     *            The entry Point of the input program
     * @param preSA
     *            Boolean if static analysis is enabled (true), false otherweise.
     */
    public ModelCheckingBasedCoverageTester(final List<T> instances, final PlcGenericSimulator sim,
            final String entryPoint, final boolean preSA) {
        this.instances = instances;
        this.sim = sim;
        this.entryPoint = entryPoint;
        this.preSA = preSA;
        // Starts with no monitor. Every monitor access checks isPresent, so progress reports and
        // cancellation do nothing until setMonitor is called.
        this.monitor = Optional.ofNullable(null);
    }

    /**
     * Sets the maximum execution time to the specified number of milliseconds
     *
     * @param t
     *            Maximum execution time in milliseconds.
     */
    public void setMaximalTime(final long t) {
        this.timeLimit = t;
    }

    /**
     * Conducts the coverage testing itself.
     *
     * @return CoverageResults The coverage Results of that execution.
     * @throws TimeExceededException
     * @throws Exception
     */
    public CoverageResult<T> conduct() throws Exception {
        // Reset Tester
        mcCalls = 0;
        // Counters are reset so one tester can run conduct more than once. lastTime is only
        // overwritten when a run returns.
        totalUnreachableTime = 0;
        totCaseGenTime = 0;
        totPrepAndAnaTime = 0;

        // Taken before the working lists are built, so totPrepAndAnaTime also counts copying the
        // instances, not only prepare and staticAnalysis.
        long prepTime_before = System.currentTimeMillis();

        // The left list always contains all none analyzed inputs.
        final List<T> left = new ArrayList<>();
        // This is a copy, so the loop and the handlers can remove from left without touching
        // instances.
        left.addAll(instances);

        // covered will contain all covered input values,
        // and uncovered all uncovered input values
        final List<T> covered = new ArrayList<>();
        final List<T> uncovered = new ArrayList<>();

        // current will contain all input values that we are atm currently focusing on.
        final List<T> current = new ArrayList<>();

        // Mapping has as a key the witness value and as the value the input values covered by that witness value.
        final Map<Counterexample, Collection<T>> witnesses = new HashMap<>();

        // Pre Analysis
        int sizeBefore = left.size();
        // Start of the time budget. It includes prepare and staticAnalysis, so a slow analysis
        // leaves less time for model checking.
        final long time_before = System.currentTimeMillis();
        this.prepare(left, current, covered, uncovered, witnesses);
        if (preSA) {
            this.staticAnalysis(left, current, covered, uncovered, witnesses);
        }
        // Credits the monitor with whatever prepare and staticAnalysis removed from left.
        updateMonitor(sizeBefore, left.size());

        totPrepAndAnaTime = System.currentTimeMillis() - prepTime_before;


        // Runs while inputs are left or still selected. The handlers are expected to clear
        // current; if one does not, the loop keeps going.
        while (!left.isEmpty() | !current.isEmpty()) {
            // Abort Condition
            if ((this.monitor.isPresent() && this.monitor.get().isCanceled())) {
                // Minimize the Set first and change the witness -> instruction map accordingly
                final Collection<T> witnessedValues = new HashSet<>();
                witnesses.values().forEach(witnessedValues::addAll);
                final Collection<Counterexample> minWitneses = this.minimizeWitnessSet(witnesses, witnessedValues);
                // Drops map entries whose counterexample was not kept. The partial result then
                // carries only the reduced witnesses, and left still holds the inputs never
                // analysed.
                witnesses.entrySet().removeIf(e -> !minWitneses.contains(e.getKey()));

                this.lastTime = System.currentTimeMillis() - time_before;
                return this.generateResult(uncovered, witnesses, left);
            }

            // Checked only at the start of an iteration, so a single long model-checker call can
            // run past the limit before this throws.
            if (this.timeLimit < System.currentTimeMillis() - time_before) {
                throw new TimeExceededException();
            }

            // Select the values to check from the left values
            this.chooseCurrent(current, left);

            // Generate the Formula to check if the selected input values are reachable. This function differs
            // from concrete implementations!
            final String formula = this.makeCoverageFormula(current);

            // Check the formula
            final long timeMcBefore = System.currentTimeMillis();
            // Only a false verdict counts as unreachable below; every other verdict goes to
            // handleTrueCase.
            final ModelcheckingResult mcRes = this.modelCheck(formula);
            this.mcCalls++;

            // Hanlde the case
            if (mcRes.getStatistics().getModelCheckingResult().isFalse()) {

                // Input Values are unreachable
                this.totalUnreachableTime += System.currentTimeMillis() - timeMcBefore;

                // FIXME check if these values are already covered. Else do Heuristic.
                sizeBefore = left.size();
                this.handleFalseCase(left, covered, uncovered, current, mcRes, witnesses);
                updateMonitor(sizeBefore, left.size());

            } else {
                // Input values are reachable
                this.totCaseGenTime += System.currentTimeMillis() - timeMcBefore;

                sizeBefore = left.size();
                this.handleTrueCase(left, covered, uncovered, current, mcRes, witnesses);
                updateMonitor(sizeBefore, left.size());


            }
        }

        // Minimize the Set first and change the witness -> instruction map accordingly
        final Collection<T> witnessedValues = new HashSet<>();
        witnesses.values().forEach(witnessedValues::addAll);
        final Collection<Counterexample> minWitneses = this.minimizeWitnessSet(witnesses, witnessedValues);
        // Same reduction as on cancel. minimizeWitnessSet shrinks the collections stored in
        // witnesses in place, so each kept entry holds only inputs not already covered by
        // witnesses picked before it.
        witnesses.entrySet().removeIf(e -> !minWitneses.contains(e.getKey()));

        this.lastTime = System.currentTimeMillis() - time_before;
        return this.generateResult(uncovered, witnesses, left);
    }

    public long getLastTime() {
        return this.lastTime;
    }

    /**
     * Chooses a value from @param left according to defined Heuristics @param current
     *
     * @param current
     *            List of Input Values that are chosen for this iteration.
     * @param left
     *            List of Input Values that have not been processed so far.
     */
    protected abstract void chooseCurrent(List<T> current, List<T> left);

    /**
     * Method to update the progress monitor.
     *
     * @param before
     *            Containing information about the progress before this iteration.
     * @param after
     *            Containing information about the progress after this iteration.
     */
    private void updateMonitor(final int before, final int after) {
        if (this.monitor.isPresent()) {
            // Reports how much left shrank in this step; a step that removes nothing reports zero.
            this.monitor.get().worked(before - after);
        }
    }

    /**
     * Method that generates a Coverage Result with the respect of the set of witnesses.
     *
     * @param uncovered
     *            List of uncovered Input Values
     * @param witnesses
     *            Map from counterexamples to the subset of input values that they cover.
     * @param left
     * @return A Coverage Result for the input propreties.
     */
    protected abstract CoverageResult<T> generateResult(List<T> uncovered,
            Map<Counterexample, Collection<T>> witnesses, List<T> left);

    /**
     * Minimizes the amount of counterexamples from witness set so that each input value is still covered. For that every
     * counterexample in the keyset of witness set will be either removed or present in the return value at the end of
     * the execution.
     *
     * @param witnesses
     *            A map from counterexamples that witness a reachable input value to the set of input values that are
     *            covered by this witness
     * @param allValues
     *            A set of input values
     * @return A minimized version of the given Counterexamples from witnesses that still cover all input values.
     */
    private Collection<Counterexample> minimizeWitnessSet(final Map<Counterexample, Collection<T>> witnesses,
            final Collection<T> allValues) {

        // Return if either witnesses are empty or current Values list is empty
        if (witnesses.isEmpty() || allValues.isEmpty()) {
            // With no witnesses or no inputs there is nothing to choose. The caller's removeIf
            // then empties the whole map.
            return Collections.emptySet();
        }

        // Set of witnes values that were not chosen so far.
        Collection<Counterexample> remainingWitnesses = new HashSet<>(witnesses.keySet());

        // will contain all the chosen witness values.
        Collection<Counterexample> minimalWitnessSet = new HashSet<>();

        // Contains all the input values that are already covered by the currently choosen witness set.
        Collection<T> coveredValues = new HashSet<>();

        // Greedy cover: each round keeps the witness that adds the most uncovered inputs. Example:
        // A{1,2,3}, B{1,2}, C{4}, values {1,2,3,4}. A is kept first; then B adds nothing and C
        // adds {4}, so C is kept and B dropped.
        while (coveredValues.size() < allValues.size()) {

            // Maps witneses to newly covered input values.
            HashMap<Counterexample, Collection<T>> newValues = new HashMap<>();

            // Drop the already covered values from the values of each remaining witness
            remainingWitnesses.forEach(witness -> {
                Collection<T> values = witnesses.get(witness);
                // Edits the collection stored in the witnesses map itself, not a copy.
                values.removeIf(v -> coveredValues.contains(v));
                newValues.put(witness, values);
            });

            // If we cover the last input values
            if (remainingWitnesses.size() == 1) {
                // With one witness remaining, it is kept and all values are marked covered, which
                // ends the loop. This happens even if no witness covers some values, so for a
                // non-empty map the loop always terminates.
                coveredValues.addAll(allValues);
                minimalWitnessSet.addAll(remainingWitnesses);
                remainingWitnesses.clear();
                continue;
            }
            // Get the Counterexamples with the highest amount of newly covered input values
            final Counterexample maximalWitness = remainingWitnesses.stream()
                    .max((w1, w2) -> Integer.compare(newValues.get(w1).size(), newValues.get(w2).size())).get();

            // A winner that adds nothing still gets kept here; only the loop condition decides
            // when to stop.
            coveredValues.addAll(newValues.get(maximalWitness));
            remainingWitnesses.remove(maximalWitness);
            minimalWitnessSet.add(maximalWitness);
        }

        return minimalWitnessSet;
    }

    /**
     * Method that handles the case if the input value @param current is coverable. I.e. modify the list of left values,
     * already covered values, the list of uncovered values
     *
     * @param left
     *            Left input values list.
     * @param covered
     *            Covered input values list.
     * @param uncovered
     *            Uncovered input values list.
     * @param current
     *            Current input values list.
     * @param mcRes
     *            Modelchecking result.
     * @param witnesses
     *            Map from counterexamples to the subset of input values that they cover.
     */
    protected abstract void handleTrueCase(List<T> left, List<T> covered, List<T> uncovered, List<T> current,
            ModelcheckingResult mcRes, Map<Counterexample, Collection<T>> witnesses);

    /**
     * Method that handles the case if the input value @param current is uncoverable. I.e. modify the list of left
     * values, already covered values, the list of uncovered values
     *
     * @param left
     *            Left input values list.
     * @param covered
     *            Covered input values list.
     * @param uncovered
     *            Uncovered input values list.
     * @param current
     *            Current input values list.
     * @param mcRes
     *            Modelchecking result.
     * @param witnesses
     *            Map from counterexamples to the subset of input values that they cover.
     */
    protected abstract void handleFalseCase(List<T> left, List<T> covered, List<T> uncovered, List<T> current,
            ModelcheckingResult mcRes, Map<Counterexample, Collection<T>> witnesses);

    /**
     * Method that checks if the modelchecker reaches the formula @param formula. Thereby iterating over the function
     * graph from the required entry point.
     *
     * @param formula
     * @return ModelCheckingResults
     */
    protected ModelcheckingResult modelCheck(final String formula) {
        // The entry point is looked up by name on every call.
        final EntryPoint<?> entryPoint = this.sim.getProgram().findEntryPoint(this.entryPoint);

        final ModelCheckerParameters parameters = generateParameters(formula, entryPoint);

        // A new controller is built for every formula.
        final ModelCheckerController controller = new OnTheFlyCtlController(parameters);

        final ModelcheckingResult res = controller.run();

        return res;
    }

    /**
     * Method that creates CTL formula from given input list of input values.
     *
     * @param current
     *            List of input values.
     * @return String containing the CTL Formula.
     */
    protected abstract String makeCoverageFormula(List<T> current);

    /**
     * Method that may perform a static analysis in order to decrease the amount of model checking calls.
     *
     * @param left
     *            Left input values list.
     * @param covered
     *            Covered input values list.
     * @param uncovered
     *            Uncovered input values list.
     * @param current
     *            Current input values list.
     * @param witnesses
     *            Map from counterexamples to the subset of input values that they cover.
     *
     * @throws ReportableException
     */
    protected void staticAnalysis(final List<T> left, final List<T> current, final List<T> covered,
            final List<T> uncovered, final Map<Counterexample, Collection<T>> witnesses) throws ReportableException {

    }

    /**
     * Method that can be used to Prepare the Tester
     *
     * @param left
     *            Left input values list.
     * @param covered
     *            Covered input values list.
     * @param uncovered
     *            Uncovered input values list.
     * @param current
     *            Current input values list.
     * @param witnesses
     *            Map from counterexamples to the subset of input values that they cover.
     *
     * @throws ReportableException
     */
    protected void prepare(final List<T> left, final List<T> current, final List<T> covered, final List<T> uncovered,
            final Map<Counterexample, Collection<T>> witnesses) throws ReportableException {

    }

    /**
     * Method that sets a ProcessMonitor for the Progress Monitor Dialog.
     *
     * @param pm
     *            ProcessMonitor
     */
    public void setMonitor(final ProgressMonitor pm) {
        this.monitor = Optional.ofNullable(pm);
    }

    /**
     * generates the parameters for the modelchecking
     *
     * @param formula
     * @param entryPoint
     * @return ModelCheckingParameters
     */
    public static ModelCheckerParameters generateParameters(final String formula, final EntryPoint<?> entryPoint) {

        // TODO check these parameters once again
        final MapParameterSource parameters = new MapParameterSource();
        // Defaults go in first; the put calls after them override single keys.
        parameters.putAll(ParameterSource.getDefaults(ModelCheckerParameters.class));
        parameters.putAll(ParameterSource.getDefaults(PlcSimulatorParameters.class));
        parameters.put("PlcSimulatorParameters.entryPoint", entryPoint);
        parameters.putAll(ParameterSource.getDefaults(StaticAnalyzerParameters.class));
        // Must be set before StaticAnalyzerParameters are created from this source on the next
        // statement. Otherwise slicing keeps its default.
        parameters.put("StaticAnalyzerParameters.slicingEnabled", false);
        parameters.put("ModelCheckerParameters.staticAnalyzerParameters",
                parameters.createParameters(StaticAnalyzerParameters.class));
        parameters.put("ModelCheckerParameters.formula", formula);
        parameters.put("PlcSimulatorParameters.refineAllVariables", true);
        parameters.put("PlcSimulatorParameters.resetDeadVariables", false);
        parameters.put("PlcSimulatorParameters.doNotStoreInputs", false);
        // Instruction and condition coverage variables are generated so the coverage formulas have
        // variables to refer to.
        parameters.put("PlcSimulatorParameters.generateInstructionCoverageVariables", true);
        parameters.put("PlcSimulatorParameters.generateConditionCoverageVariables", true);
        // Coverage needs the explicit-state simulator and its witnesses, not the exporter.
        parameters.put("PlcSimulatorParameters.exportMcJob", false);
        // Created only after all PlcSimulatorParameters keys above are set. The concrete class
        // comes from the program, not from this method.
        final Object test = parameters
                .createParameters(entryPoint.getProgram().getSimulatorParametersClass());
        parameters.put("ModelCheckerParameters.simulatorParameters", test);
        return parameters.createParameters(ModelCheckerParameters.class);
    }

}
