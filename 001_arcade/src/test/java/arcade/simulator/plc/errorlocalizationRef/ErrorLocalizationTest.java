/*
 * Runs the error-localisation techniques on counterexamples from small faulty programs. The
 * techniques are trace comparison by Levenshtein distance, automatic correction, candidate
 * exclusion, and the deprecated direct and invariant jobs. counterexample runs the CTL checker,
 * asserts that the formula is FALSE and returns the counterexample, and each technique then works
 * from that object. Tests whose technique leaves prog.st or a table file behind delete it in a
 * finally block, whether or not the assertion passes. The STARTS_BAD program gives a one-state
 * counterexample, which both comparison and exclusion must reject with ErrorLocException.
 */
package arcade.simulator.plc.errorlocalizationRef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.LibraryRun;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.errorlocalizationRef.comparison.CTLComparisonController;
import arcade.simulator.plc.errorlocalizationRef.comparison.autocorrect.AutoCorrectionController;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.LevenshteinDistance;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.TraceEditOperation;
import arcade.simulator.plc.errorlocalizationRef.deprecated_tech.direct.CTLLocalizationJobFactory;
import arcade.simulator.plc.errorlocalizationRef.deprecated_tech.invariants.CompleteTraceInvariantJob;
import arcade.simulator.plc.errorlocalizationRef.exceptions.CorrectionFailedException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exclusion.CandExclCTLController;
import arcade.simulator.plc.errorlocalizationRef.exclusion.NeccCandExclCTLController;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ErrorLocalizationTest {

    /** Fault in line 7: the counter steps by 2 and overshoots the bound 5. */
    static final String FAULTY = String.join("\n",
            "PROGRAM main",
            "VAR_INPUT reset : BOOL; END_VAR",
            "VAR cnt : INT; END_VAR",
            "  IF reset THEN",
            "    cnt := 0;",
            "  ELSIF cnt < 5 THEN",
            "    cnt := cnt + 2;",
            "  END_IF;",
            "END_PROGRAM", "");

    /** Fault in line 7: mode 1 steps to 3 instead of 2. */
    static final String MODE = String.join("\n",
            "PROGRAM main",
            "VAR_INPUT start : BOOL; END_VAR",
            "VAR mode : INT; END_VAR",
            "  IF start AND mode = 0 THEN",
            "    mode := 1;",
            "  ELSIF mode = 1 THEN",
            "    mode := 3;",
            "  ELSIF mode = 2 THEN",
            "    mode := 0;",
            "  END_IF;",
            "END_PROGRAM", "");

    /** Fault in line 5: lvl reaches 6; the only passing neighbour replaces that IF line. */
    static final String LEVEL = String.join("\n",
            "PROGRAM main",
            "VAR_INPUT inc : BOOL; END_VAR",
            "VAR lvl : INT; END_VAR",
            "  IF inc THEN",
            "    IF lvl <= 5 THEN",
            "      lvl := lvl + 1;",
            "    END_IF;",
            "  ELSE",
            "    lvl := 0;",
            "  END_IF;",
            "END_PROGRAM", "");

    /**
     * This default case checks FAULTY against the bound on cnt. Its trace is cnt 0, 2, 4, 6,
     * because 4 < 5 still lets cnt step past 5.
     */
    static Counterexample counterexample() throws Exception {
        return counterexample(FAULTY, "AG !(cnt > 5)");
    }

    /**
     * MC job export and slicing are both switched off, with the values given as Boolean objects
     * rather than strings.
     */
    static Counterexample counterexample(String text, String formula) throws Exception {
        ModelcheckingResult result = new OnTheFlyCtlController(LibraryRun.parameters(text, "main", formula,
                "PlcSimulatorParameters.exportMcJob", false,
                "StaticAnalyzerParameters.slicingEnabled", false)).run();
        // If the check did not finish, the assertion message shows the exception.
        assertEquals(FormulaStatus.FALSE, result.getStatistics().getModelCheckingResult(), String.valueOf(result.getException()));
        assertNotNull(result.getCounterexample());
        return result.getCounterexample();
    }

    @Test
    void comparisonFindsNearestPassingTrace() throws Exception {
        CTLComparisonController controller = new CTLComparisonController(counterexample());
        controller.setDistanceFunction(new LevenshteinDistance());
        ErrorLocResult result = controller.conduct();
        // cnt: 0, 2, 4, 6; the nearest passing trace resets in the last cycle instead of counting
        List<List<TraceEditOperation>> correction = result.getCorrection();
        // There is one edit list per cycle of the trace 0, 2, 4, 6. The first two are empty
        // because the neighbour counts in the same way in those cycles.
        assertEquals(3, correction.size());
        assertTrue(correction.get(0).isEmpty() && correction.get(1).isEmpty());
        List<TraceEditOperation> last = correction.get(2);
        assertEquals(2, last.size());
        assertEquals(TraceEditOperation.Label.REPLACE, last.get(0).getLabel());
        assertEquals(5, last.get(0).getInstruction().getSourcePosition().getLine());
        assertEquals(TraceEditOperation.Label.REMOVE, last.get(1).getLabel());
        assertEquals(7, last.get(1).getTarget().getInstr().getSourcePosition().getLine());
        // The nearest neighbour has four states, the initial state plus three cycles. None of them
        // lies at distance zero.
        assertEquals(2, result.getErrorStates().size());
        assertEquals(4, result.getNearestNeighbor().size());
        assertFalse(result.nnWithDistZeroExists());
    }

    @Test
    void comparisonFindsPassingNeighbourOfModeTrace() throws Exception {
        CTLComparisonController controller = new CTLComparisonController(counterexample(MODE, "AG !(mode >= 3)"));
        controller.setDistanceFunction(new LevenshteinDistance());
        ErrorLocResult result = controller.conduct();
        // mode: 0, 1, 3; the nearest passing trace keeps start FALSE: 0, 0, 0
        assertEquals(3, result.getNearestNeighbor().size());
        List<List<TraceEditOperation>> correction = result.getCorrection();
        assertEquals(2, correction.size());
        assertEquals(2, correction.get(0).size());
        assertEquals(1, correction.get(1).size());
        assertEquals(7, correction.get(1).get(0).getTarget().getInstr().getSourcePosition().getLine());
        assertEquals(8, correction.get(1).get(0).getInstruction().getSourcePosition().getLine());
    }

    @Test
    void autoCorrectionFailsWhenNeighbourDiffersInTwoCycles() throws Exception {
        try {
            // every passing neighbour of 0, 1, 3 differs in both cycles; only one cycle is corrected
            assertThrows(CorrectionFailedException.class,
                    () -> new AutoCorrectionController(counterexample(MODE, "AG !(mode >= 3)")).conduct());
        } finally {
            new File("prog.st").delete();
        }
    }

    @Test
    void autoCorrectionWithoutNeighbourLeftEndsInErrorLocException() throws Exception {
        try {
            // the one correction does not parse; once its neighbour is blocked no passing trace is left
            ErrorLocException e = assertThrows(ErrorLocException.class,
                    () -> new AutoCorrectionController(counterexample(LEVEL, "AG !(lvl > 5)")).conduct());
            // The exact message tells this failure apart from other ErrorLocException cases.
            assertEquals("No passing neighbor found", e.getMessage());
        } finally {
            new File("prog.st").delete();
        }
    }

    /**
     * Maps each error state to the source line of its instruction. This assumes every error state
     * is an IntermediateState.
     */
    private static List<Integer> lines(ErrorLocResult result) {
        return result.getErrorStates().stream()
                .map(s -> ((IntermediateState) s).getInstr().getSourcePosition().getLine()).collect(Collectors.toList());
    }

    @Test
    void candidateExclusionKeepsTheLinesOfTheLastCycle() throws Exception {
        Counterexample ce = counterexample();
        // both run model checks of formulas built from the counterexample's atomic (cnt>5)
        assertEquals(List.of(4, 6, 7), lines(new CandExclCTLController(ce).conduct()));
        assertEquals(List.of(4, 6, 7), lines(new NeccCandExclCTLController(ce).conduct()));
    }

    @Test
    void autoCorrectionReturnsProgramThatSatisfiesTheFormula() throws Exception {
        File written = new File("prog.st");
        try {
            // The returned text must wrap the inserted cnt := 0 in correction markers, keep the
            // old assignment inside a comment, and no longer contain ELSIF.
            String corrected = new AutoCorrectionController(counterexample()).conduct();
            assertTrue(corrected.contains("(*------Begin Correction------*)\n    cnt := 0;\n(*------End Correction------*)\n"), corrected);
            assertTrue(corrected.contains("(* \n    cnt := cnt + 2;\n *)"), corrected);
            assertFalse(corrected.contains("ELSIF"), corrected);
        } finally {
            written.delete();
        }
    }

    @Test
    void deprecatedTechniques() throws Exception {
        Counterexample ce = counterexample();
        CtlFormula formula = (CtlFormula) ce.getFormula();
        // direct: the error state is the last state of the trace, where cnt is 6
        ErrorLocResult direct = CTLLocalizationJobFactory
                .createDirectInvariantJob(formula.getCTLTreeRootNode(), ce.getStateSpace()).conduct();
        assertEquals(1, direct.getErrorStates().size());
        CounterExampleState error = direct.getErrorStates().get(0);
        // A state without successors is the last state of the trace.
        assertEquals(0, error.getSuccessors().length);

        // invariants: interpolants over the whole trace, written to a table file; no result object
        CompleteTraceInvariantJob job = new CompleteTraceInvariantJob(ce.getStateSpace(), formula.getCTLTreeRootNode(),
                (PlcGenericSimulator) ce.getHardwareSimulator(), formula);
        File table = new File("invar_tables\\" + job);
        try {
            // This job returns no result from conduct, so its only visible output is the table
            // file, which must not be empty.
            assertNull(job.conduct());
            assertTrue(table.length() > 0);
        } finally {
            table.delete();
        }
    }

    /** cnt starts at 6: the initial state already violates AG !(cnt > 5), the counterexample has one state. */
    static final String STARTS_BAD = String.join("\n",
            "PROGRAM main",
            "VAR_INPUT reset : BOOL; END_VAR",
            "VAR cnt : INT := 6; END_VAR",
            "  IF reset THEN",
            "    cnt := 0;",
            "  END_IF;",
            "END_PROGRAM", "");

    @Test
    void comparisonOnOneStateCounterexampleEndsInErrorLocException() throws Exception {
        // The counterexample has a single state and no cycle to compare, so conduct must throw.
        CTLComparisonController controller = new CTLComparisonController(counterexample(STARTS_BAD, "AG !(cnt > 5)"));
        controller.setDistanceFunction(new LevenshteinDistance());
        assertThrows(ErrorLocException.class, controller::conduct);
    }

    @Test
    void exclusionOnOneStateCounterexampleEndsInErrorLocException() throws Exception {
        Counterexample ce = counterexample(STARTS_BAD, "AG !(cnt > 5)");
        // Candidate exclusion must likewise reject the one-state counterexample with
        // ErrorLocException.
        assertThrows(ErrorLocException.class, () -> new CandExclCTLController(ce).conduct());
    }
}
