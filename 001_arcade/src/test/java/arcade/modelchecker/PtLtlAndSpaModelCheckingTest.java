/*
 * Runs past-time LTL checking through OnTheFlyPtLtlController, and checking against a
 * specification automaton through OnTheFlySpaController, on one counter program. Each test
 * compares the formula status and whether a counterexample exists. The automaton test loads an XML
 * diagram from a test resource and builds a ConjunctionSpecAutomaton from it. It then edits the
 * XML text to raise the alarm threshold and checks again.
 */
package arcade.modelchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import arcade.LibraryRun;
import arcade.modelchecker.onthefly.ptltl.OnTheFlyPtLtlController;
import arcade.modelchecker.spamc.ConjunctionSpecAutomaton;
import arcade.modelchecker.spamc.OnTheFlySpaController;
import arcade.modelchecker.spamc.SpaDiagram;
import arcade.simulator.plc.PlcProgram;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PtLtlAndSpaModelCheckingTest {

    /** cnt counts up to 7 unless reset sets it to 0. */
    static final String COUNTER = String.join("\n",
            "PROGRAM main",
            "VAR_INPUT reset : BOOL; END_VAR",
            "VAR cnt : INT; END_VAR",
            "  IF reset THEN",
            "    cnt := 0;",
            "  ELSIF cnt < 7 THEN",
            "    cnt := cnt + 1;",
            "  END_IF;",
            "END_PROGRAM", "");

    /**
     * Builds parameters from COUNTER, program name main and the formula, then runs the checker to
     * completion.
     */
    private static ModelcheckingResult ptLtl(String formula) throws Exception {
        return new OnTheFlyPtLtlController(LibraryRun.parameters(COUNTER, "main", formula)).run();
    }

    @Test
    void ptLtlHoldsAndFailsWithCounterexample() throws Exception {
        // The historically formulas hold: cnt = 1 can only follow cnt = 0, either by counting up
        // from 0 or after a reset, and the guard cnt < 7 keeps cnt at or below 7. No
        // counterexample is expected.
        ModelcheckingResult holds = ptLtl("H ([[cnt = 1]] -> Y [[cnt = 0]]) & H [[cnt <= 7]]");
        assertEquals(ModelcheckingResult.ModelcheckingStatus.FINISHED, holds.getStatus(), String.valueOf(holds.getException()));
        assertEquals(FormulaStatus.TRUE, holds.getStatistics().getModelCheckingResult());
        assertNull(holds.getCounterexample());

        // cnt = 3 follows cnt = 2, not cnt = 1, so the historically formula fails on the first
        // trace that reaches 3.
        ModelcheckingResult fails = ptLtl("H ([[cnt = 3]] -> Y [[cnt = 1]])");
        assertEquals(FormulaStatus.FALSE, fails.getStatistics().getModelCheckingResult());
        assertNotNull(fails.getCounterexample());
        // "cnt stays unchanged since the start unless reset" fails as soon as cnt counts
        assertEquals(FormulaStatus.FALSE, ptLtl("H ([[cnt = 2]] -> (!reset W FF))").getStatistics().getModelCheckingResult());
    }

    @Test
    void ptLtlViolatedInInitialStateHasOneStateCounterexample() throws Exception {
        // cnt is 0 in the initial state, so the check fails before any successor is made
        ModelcheckingResult fails = ptLtl("O [[cnt = 1]]");
        assertEquals(FormulaStatus.FALSE, fails.getStatistics().getModelCheckingResult());
        assertNotNull(fails.getCounterexample());
        // An initial state without successors shows the counterexample is that single state.
        assertEquals(0, fails.getCounterexample().getStateSpace().getInitialState().getSuccessors().length);
    }

    @Test
    void specificationAutomatonFromFile() throws Exception {
        // The relative resource name is resolved against this class's package folder.
        Path file = Path.of(getClass().getResource("spamc/counter.spa").toURI());
        SpaDiagram diagram = (SpaDiagram) SpaDiagram.createSpaDiagramXStream().fromXML(file.toFile());
        // The same COUNTER program is parsed once and used for both automaton runs.
        PlcProgram program = LibraryRun.program("c.st", COUNTER);
        // the alarm state is reached once cnt > 5
        ConjunctionSpecAutomaton automaton = diagram.createSpa(file.toString());
        // The formula string is empty because the property comes from the automaton.
        ModelcheckingResult result = new OnTheFlySpaController(
                LibraryRun.parameters(program, "main", "", automaton)).run();
        assertEquals(ModelcheckingResult.ModelcheckingStatus.FINISHED, result.getStatus(), String.valueOf(result.getException()));
        assertEquals(FormulaStatus.FALSE, result.getStatistics().getModelCheckingResult());
        assertNotNull(result.getCounterexample());

        // The diagram text holds the comparison XML-escaped as "cnt &gt; 5", so the replacement
        // must match that exact text. cnt never exceeds 7, so the alarm becomes unreachable and
        // the verdict becomes TRUE. If the resource text changes, the replacement finds nothing
        // and the second run would stay FALSE.
        SpaDiagram bounded = (SpaDiagram) SpaDiagram.createSpaDiagramXStream()
                .fromXML(new String(java.nio.file.Files.readAllBytes(file)).replace("cnt &gt; 5", "cnt &gt; 7"));
        result = new OnTheFlySpaController(
                LibraryRun.parameters(program, "main", "", bounded.createSpa(file.toString()))).run();
        assertEquals(FormulaStatus.TRUE, result.getStatistics().getModelCheckingResult());
    }
}
