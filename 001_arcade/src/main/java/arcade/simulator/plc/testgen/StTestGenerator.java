/*
 * Turns each covering witness of a coverage result into a Structured Text test function block, and
 * bundles these blocks with the entry-point unit's source and a Test_Main block. run is the entry
 * point: it numbers the witnesses and passes each to witnessToTestCase. That method replays the
 * witness in the simulator, records outputs for each state and inputs plus nondeterministic values
 * for each transition, and emits a CASE-driven test whose calls are written by insertFunctionCall.
 * The assembled text is kept in lastResult, so getLastResult returns the latest run's output, or
 * empty before any run finishes.
 */
package arcade.simulator.plc.testgen;

import arcade.errors.ShouldNotBeReachableError;
import arcade.modelchecker.Counterexample;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.analyses.coverage_testgen.results.CoverageResult;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.util.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StTestGenerator {

    /**
     * Supplies the entry-point unit whose name and source text head the output; replay itself uses
     * each witness's own simulator.
     */
    private PlcGenericSimulator simulator;
    /**
     * Source of the witnesses, of the covered, unchecked and uncovered targets, and of the
     * target-domain wording used in the generated comments.
     */
    private CoverageResult<?> coverageResult;
    /**
     * Reset to empty at the start of run and set only at its end, so it stays empty if a run
     * throws.
     */
    private Optional<String> lastResult;


    public StTestGenerator(PlcGenericSimulator simulator, CoverageResult<?> coverageResult) {
        this.simulator = simulator;
        this.coverageResult = coverageResult;
        this.lastResult = Optional.empty();
    }

    /**
     * Joins the numbers with ", ", collapsing runs of consecutive numbers into ranges like "3-7".
     */
    private String niceJoinNumbers(Collection<Integer> coll) {
        // last holds the previous number, which is written only once it is known whether it opens
        // a range, closes one or stands alone; run marks an open "n-" prefix, and start suppresses
        // the separator before the first item.
        Integer last = null;
        boolean run = false;
        boolean start = true;
        StringBuilder result = new StringBuilder();

        // Expects ascending input. For 1, 2, 3, 5: the 2 writes "1-", the 3 extends the run
        // silently, the 5 closes it with "3", and the tail adds ", 5", giving "1-3, 5". Duplicates
        // are not merged, so 2, 2 gives "2, 2".
        for (Integer i : coll) {
            if (last != null) {
                if (last + 1 == i) {
                    if (!run) {
                        run = true;
                        if (start) start = false;
                        else {
                            result.append(", ");
                        }
                        result.append(last);
                        result.append("-");
                    }
                } else {
                    if (run) run = false;
                    else if (start) start = false;
                    else {
                        result.append(", ");
                    }
                    result.append(last);
                }
            }
            last = i;
        }
        // Flushes the final number, which either closes an open range or stands alone; an empty
        // collection yields an empty string.
        if (last != null) {
            if (run) run = false;
            else if (start) start = false;
            else result.append(", ");
            result.append(last);
        }
        return result.toString();
    }

    /**
     * Builds one test block named <entry>_<fbName> from a witness whose state space must form a
     * single chain starting at the initial state.
     */
    private String witnessToTestCase(Counterexample witness, String fbName) {
        PlcGenericSimulator sim = (PlcGenericSimulator) witness.getHardwareSimulator();
        CounterExampleStateSpace stateSpace = witness.getStateSpace();
        PlcGenericHardware hw = sim.getHardware();
        long currentStateName = stateSpace.getInitialStateName();
        // outputValues gets one map per visited state, while inputValues and timersToCheck get one
        // per transition, so index i pairs the outputs of state i with the inputs that lead out of
        // it.
        List<Map<String, PlcOperand.RValue>> inputValues = new ArrayList<>();
        List<Map<String, PlcOperand.RValue>> timersToCheck = new ArrayList<>();
        List<Map<String, PlcOperand.RValue>> outputValues = new ArrayList<>();

        // Applies MIN to the abstract value before printing, so a value that covers several
        // concrete values prints as the single result of MIN.
        Function<PlcOperand.RValue, String> prettyPrintRValue =
                value -> value.asAbstractValue(hw.getAbstractionDomain())
                        .unary_operation(AbstractOperation.OP1.MIN)
                        .prettyPrintValue(value.getType());

        // Marks values that are the domain's top element; insertFunctionCall treats these as
        // unconstrained inputs.
        Predicate<PlcOperand.RValue> isTop = value -> value.asAbstractValue(hw.getAbstractionDomain())
                        .isTopElement(value.getType());

        // The walk ends when a state has no successors or when the next state name is 0.
        while (currentStateName != 0) {
            CounterExampleState currentState
                    = (CounterExampleState) stateSpace.getState(currentStateName);
            long[] successors = stateSpace.generateAndGetSuccessors(currentStateName);
            // Restoring the state makes the main instance reflect it, so its output variables can
            // be read.
            sim.restore(currentState);
            PlcVariable.FunctionBlock main = hw.getMainProgramOrganizationInstance();
            Map<String, PlcOperand.RValue> outputs = new HashMap<>();
            main.forEach(var -> {
                if (var.getStorageType().isOutput()) {
                    outputs.put(var.getIdentifierName(), var.makeRValue());
                }
            });
            outputValues.add(outputs);

            // The last state contributes outputs only, which is why outputValues ends up one entry
            // longer than inputValues.
            if (successors.length == 0) {
                break;
            }
            if (successors.length > 1) {
                throw new ShouldNotBeReachableError("witness state has more than one successor");
            }

            CounterExampleState nextState
                    = (CounterExampleState) stateSpace.getState(successors[0]);
            List<IntermediateState> intermediateStates
                    = currentState.getIntermediateTraceTo(nextState);
            if (intermediateStates == null || intermediateStates.size() < 1) {
                throw new ShouldNotBeReachableError
                        ("invalid intermediate states (empty or length zero)");
            }
            // Inputs and nondeterministic values are read from the first intermediate state of the
            // transition, not from the successor state.
            IntermediateState firstIntermediate
                    = intermediateStates.get(0);
            sim.restore(firstIntermediate);
            main = hw.getMainProgramOrganizationInstance();
            Map<String, PlcOperand.RValue> timerValues = new HashMap<>();
            // names is a stack of enclosing composite identifiers, pushed by levelUp and popped by
            // levelDown, and is used to build dotted paths.
            main.visitDepthFirst(new PlcVariable.CompositeVariable.Visitor2() {
                LinkedList<String> names = new LinkedList<>();
                @Override
                public void visit(PlcVariable var) {
                    // Top abstract values carry nothing to check and are skipped.
                    if (var instanceof PlcVariable.AbstractValueVariable
                            && var.makeRValue()
                            .asAbstractValue(hw.getAbstractionDomain())
                            .isTopElement(var.getType())) {
                        return;
                    }

                    // Nondeterministic variables become timer checks. A name ending in Qpre is
                    // recorded as Q under the same path: with A then T reported by levelUp, TQpre
                    // becomes A.T.Q.
                    if (var.isNonDeterministic()) {
                        String qualifiedName = "";

                        for (String q : names) {
                            qualifiedName += q + ".";
                        }

                        if (var.getIdentifierName().endsWith("Qpre")) {
                            qualifiedName += "Q";
                        } else {
                            qualifiedName += var.getIdentifierName();
                        }
                        timerValues.put(qualifiedName, var.makeRValue());
                    }
                }

                @Override
                public void levelUp(PlcVariable.CompositeVariable var) {
                    names.add(var.getIdentifierName());
                }

                @Override
                public void levelDown(PlcVariable.CompositeVariable var) {
                    names.removeLast();
                }
            });
            timersToCheck.add(timerValues);
            Map<String, PlcOperand.RValue> inputs = new HashMap<>();
            main.forEach(var -> {
                if (var.getStorageType().isInput()) {
                    inputs.put(var.getIdentifierName(), var.makeRValue());
                }
            });
            inputValues.add(inputs);
            currentStateName = successors[0];
        }
        // Guards the one-longer invariant. A chain that stops on state name 0 after a transition
        // has lists of equal length and fails here.
        if (inputValues.size() + 1 != outputValues.size()) {
            throw new ShouldNotBeReachableError();
        }

        // Inside every generated block the instance under test is named <entry>_Test, while the
        // block itself is <entry>_<fbName>, for example Main_Test_1 when fbName is Test_1.
        String mainType = simulator.getParameters().entryPoint.getIdentifierName();
        String testBlockName = mainType + "_Test";
        StringBuilder testBuilder = new StringBuilder();

        testBuilder.append("(* " + coverageResult.printTargetDomain() +" covered by this test:\n");
        // Without integer targets, each covering object is printed followed by ", ", including
        // after the last one; otherwise the covered integers are sorted and collapsed into ranges.
        if (!coverageResult.toInteger) {
        	String s = new String();
        	for (Object o : coverageResult.coveringWitnesses.get().get(witness)) {
        		s += o;
        		s += ", ";
        	}
        	testBuilder.append(s);
        }else {
	        List<Integer> values = coverageResult.getCoveredIntegers(witness);
	        testBuilder.append(niceJoinNumbers(values.stream().sorted().collect(Collectors.toList())));
        }
        testBuilder.append(" *)\n");
        testBuilder.append("FUNCTION_BLOCK " + mainType + "_" + fbName + "\n");
        testBuilder.append("VAR_OUTPUT\n");
        testBuilder.append("    Successful : BOOL := FALSE;\n");
        testBuilder.append("    Failed : BOOL := FALSE;\n");
        testBuilder.append("END_VAR\n");
        testBuilder.append("VAR\n    " + testBlockName + " : " + mainType + ";\n" +
                "    testState : INT := 0;\n" +
                "END_VAR\n\n");
        // Each call of the generated block runs only the CASE branch for the current testState,
        // and runs nothing once Failed is set.
        testBuilder.append("IF NOT Failed THEN\n");
        testBuilder.append("CASE testState OF\n");

        // Branch i checks every output recorded for state i; any mismatch sets Failed.
        for (int i = 0; i < outputValues.size(); i++) {
            Map<String, PlcOperand.RValue> outputs = outputValues.get(i);
            testBuilder.append(i + ":\n");
            testBuilder.append("IF NOT (\n");
            Iterator<Map.Entry<String, PlcOperand.RValue>> it = outputs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PlcOperand.RValue> output = it.next();
                String fieldName = output.getKey();
                String val = prettyPrintRValue.apply(output.getValue());

                testBuilder.append("    " +
                        testBlockName + "." + fieldName + " = " + val);
                if (it.hasNext()) {
                    testBuilder.append(" AND\n");
                } else {
                    testBuilder.append(" )\n");
                }
            }

            testBuilder.append("THEN\n");
            testBuilder.append("    Failed := TRUE;\n");
            testBuilder.append("END_IF\n");
            testBuilder.append("\n");

            // The final state has no inputs after it, so passing its check sets Successful and
            // ends the branch list.
            if (i == inputValues.size())
            {
                testBuilder.append("    Successful := TRUE;\n");
                break;
            }

            // When nondeterministic values were recorded for this step, the call and the state
            // advance run only if those values match.
            boolean hasTimers = !timersToCheck.get(i).isEmpty();
            boolean timerShouldBeFalse = false;
            if (hasTimers) {
                Map<String, PlcOperand.RValue> timers = timersToCheck.get(i);
                testBuilder.append("    IF ");
                AtomicBoolean firstTimer = new AtomicBoolean(true);
                timers.forEach((name, rval) -> {
                    if (!firstTimer.getAndSet(false)) {
                        testBuilder.append("AND ");
                    }
                    testBuilder.append(testBlockName + "." + name + " = " +
                            prettyPrintRValue.apply(rval) + " ");
                });
                // If any recorded value is 0, a mismatch sets Failed in the ELSE branch. Otherwise
                // the ELSE branch calls the block with no arguments and keeps testState, so the
                // test waits for the timer.
                timerShouldBeFalse = timers.values()
                        .stream().anyMatch(rval -> rval.asLong() == 0);


                testBuilder.append("THEN\n");
            }

            String indentationPrefix = hasTimers ? "        " : "    ";

            Map<String, PlcOperand.RValue> inputs = inputValues.get(i);
            AtomicBoolean hasInputs = new AtomicBoolean(false);
            // hasInputs only serves insertFunctionCall's trailing-separator removal; it is not
            // read here.
            insertFunctionCall(testBuilder, indentationPrefix, testBlockName, inputs, isTop, hw,
                prettyPrintRValue, hasInputs);



            // Advancing testState makes the next call of the block check the outputs of the
            // following state.
            testBuilder.append(indentationPrefix + "testState := testState + 1;\n");
            if (hasTimers)
            {
                if (timerShouldBeFalse) {
                    testBuilder.append("    ELSE\n");
                    testBuilder.append("        Failed := TRUE; (* Timer should not fire *)\n");
                } else {
                    testBuilder.append("    ELSE\n");
                    testBuilder.append("(* Wait for timer without changing state *)\n");
                    testBuilder.append(indentationPrefix + testBlockName + "();\n\n");
                }
                testBuilder.append("    END_IF;\n");
            }
        }
        testBuilder.append("END_CASE;\n\n");
        testBuilder.append("END_IF\n\n");
        testBuilder.append("END_FUNCTION_BLOCK\n\n");

        return testBuilder.toString();
    }

    /**
     * Appends a call of the tested instance with one "name := value" argument per input, such as
     * "Main_Test(Start := v, Delay := T#100ms);". Arguments follow the map's iteration order.
     */
    public void insertFunctionCall(
        StringBuilder testBuilder,
        String indentationPrefix,
        String testBlockName,
        Map<String, PlcOperand.RValue> inputs,
        Predicate<PlcOperand.RValue> isTop,
        PlcGenericHardware hw,
        Function<PlcOperand.RValue, String> prettyPrintRValue,
        AtomicBoolean hasInputs)
    {
        testBuilder.append(indentationPrefix + testBlockName + "(");
        inputs.forEach((name, rval) -> {
            // Unconstrained inputs are skipped, except TIME inputs, which get a fixed duration
            if (isTop.test(rval)) {
                PlcVariable v = hw.getMainProgramOrganizationInstance().getMemberByName(name);
                if (v.getType() == PlcType.fromElementaryType(PlcElementaryType.TIME))
                {
                    // The fixed duration is 100 ms, written as T#100ms.
                    int TIMER_LEN = 100;
                    hasInputs.set(true);
                    testBuilder.append(name + " := T#" + TIMER_LEN + "ms, ");
                }
                return;
            }
            // hasInputs is an AtomicBoolean so the lambda can set it; it tells whether a trailing
            // ", " exists to be removed below.
            hasInputs.set(true);
            testBuilder.append(name + " := " +
                prettyPrintRValue.apply(rval) + ", ");
        });
        // Remove last comma and space
        if (hasInputs.get()) {
            int len = testBuilder.length();
            testBuilder.delete(len-2, len);
        }
        testBuilder.append(");\n\n");
    }

    /**
     * Produces the whole test text: the entry unit's source, one block per witness, a coverage
     * summary and Test_Main.
     */
    public String run(ProgressMonitor progressMonitor) {
        lastResult = Optional.empty();

        Collection<Counterexample> witnesses = coverageResult.coveringWitnesses.get().keySet();
        String mainType = this.simulator.getParameters().entryPoint.getIdentifierName();
        // count starts at 1 and is incremented as each witness is mapped, so after n witnesses it
        // is n+1 and the blocks are named Test_1 to Test_n.
        AtomicInteger count = new AtomicInteger(1);
        // The stream is lazy: witnessToTestCase runs and count advances only when forEach consumes
        // the stream below, so the Test_Main loops must come after that.
        Stream<String> tests = witnesses.stream().map(w -> this.witnessToTestCase(w, "Test_" + count.getAndIncrement()));
        StringBuilder testBuilder = new StringBuilder();

        ProgramOrganizationUnit mainPou = this.simulator.getParameters().entryPoint;
        testBuilder.append(mainPou.getRepresentation());
        testBuilder.append("\n\n");

        tests.forEach(test -> {
            testBuilder.append(test);
        });

        testBuilder.append("(* This function runs all tests. *)" + "\n");
        if(!coverageResult.unchecked.isEmpty()){
        	testBuilder.append("(* There were unchecked  "+ coverageResult.printTargetDomain()+" in lines ");
        	List<Integer> lines = new ArrayList<Integer>();
        	List<Integer> lines2 = new ArrayList<Integer>();
        	lines = coverageResult.resolveUncheckedAdresses();
        	lines.stream().sorted().distinct().forEach(l -> {lines2.add(l);});
        	testBuilder.append(niceJoinNumbers(lines2));
        	testBuilder.append(" *)" + "\n");
        }else {
        	testBuilder.append("(* All "+coverageResult.printTargetDomain()+" were checked. *)" + "\n");
        }
        if(!coverageResult.uncovered.isEmpty()){
        	testBuilder.append("(* There were uncovered "+coverageResult.printTargetDomain()+" in lines: ");
        	List<Integer> instructions = new ArrayList<Integer>();
        	List<Integer> lines = new ArrayList<Integer>();
        	lines = coverageResult.resolveUncoveredAdresses();
        	lines.stream().sorted().distinct().forEach(l -> {instructions.add(l);});
        	testBuilder.append(niceJoinNumbers(instructions));
        	testBuilder.append(" *)" + "\n");
        }else {
        	// "checked" is inserted when some targets were unchecked, since full coverage then
        	// holds only for the checked ones.
        	String infix = coverageResult.unchecked.isEmpty() ? " " : " checked ";
        	testBuilder.append("(* All" + infix + coverageResult.printTargetDomain() + " are covered. *)" + "\n");
        }
        testBuilder.append("FUNCTION_BLOCK Test_Main\n");
        testBuilder.append("VAR\n");

        // Declares one instance per generated block, using the block's type name as the instance
        // name.
        for (int i = 1; i < count.get(); i++) {
            testBuilder.append("    " + mainType + "_Test_" + i + " : " + mainType + "_Test_" + i
            	+ ";\n");
        }
        testBuilder.append("END_VAR\n\n");

        // Test_Main calls every unfinished test on each of its own calls, so all tests advance one
        // step per call until each reports Successful or Failed.
        for (int i = 1; i < count.get(); i++) {
            testBuilder.append("    IF NOT " + mainType + "_Test_" + i + ".Successful AND NOT "
                    + mainType + "_Test_" + i + ".Failed " + "THEN\n");
            testBuilder.append("        " + mainType + "_Test_" + i + "();\n");
            testBuilder.append("    END_IF;\n\n");
        }
        testBuilder.append("END_FUNCTION_BLOCK\n\n");

        // Stored so that getLastResult can return the same text later.
        this.lastResult = Optional.of(testBuilder.toString());
        return this.lastResult.get();
    }

    public Optional<String> getLastResult() {
        return lastResult;
    }
}
