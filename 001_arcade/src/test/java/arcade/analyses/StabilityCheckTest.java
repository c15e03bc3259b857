package arcade.analyses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.LibraryRun;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.simulator.plc.PlcProgram;
import arcade.staticanalyzer.plc.PlcStaticAnalyzer;
import org.junit.jupiter.api.Test;

/** PlcStaticAnalyzer.checkStability through PlcStabilityChecker and Z3. */
class StabilityCheckTest {

    private static boolean stable(String body) throws Exception {
        return stable(" c : INT;\n t : BOOL;\n", body);
    }

    private static boolean stable(String locals, String body) throws Exception {
        PlcProgram program = LibraryRun.program("a.st", "PROGRAM main\nVAR_INPUT\n x : INT;\n b : BOOL;\nEND_VAR\n"
                + "VAR_OUTPUT\n y : INT;\nEND_VAR\nVAR\n" + locals + "END_VAR\n" + body + "END_PROGRAM\n");
        ModelCheckerParameters parameters = LibraryRun.parameters(program, "main", "", null);
        PlcStaticAnalyzer analyzer = (PlcStaticAnalyzer) program.createStaticAnalyzer(
                parameters.simulatorParameters, parameters.staticAnalyzerParameters);
        analyzer.runGenerateAll();
        return analyzer.checkStability();
    }

    @Test
    void secondCycleWithSameInputs() throws Exception {
        assertTrue(stable("IF x > 3 THEN\n  y := x;\nELSE\n  y := 0;\nEND_IF;\n"));
        // The local counter changes in every cycle.
        assertFalse(stable("c := c + 1;\ny := c;\n"));
    }

    @Test
    void boolLogic() throws Exception {
        // t toggles in every cycle.
        assertFalse(stable("t := NOT t;\n"));
        assertTrue(stable("t := x > 3;\n"));
        assertTrue(stable("IF b THEN\n  y := 1;\nEND_IF;\n"));
    }

    @Test
    void negativeInputCounts() throws Exception {
        // INT comparisons are signed: x = -1 takes the branch.
        assertFalse(stable("IF x < 0 THEN\n  c := c + 1;\nEND_IF;\n"));
    }

    @Test
    void loopWithContinue() throws Exception {
        assertTrue(stable("c := 0;\nWHILE c < 3 DO\n  c := c + 1;\n  IF c = 2 THEN\n    CONTINUE;\n  END_IF;\n  y := c;\nEND_WHILE;\n"));
    }

    @Test
    void namesEndingInDigits() throws Exception {
        // v1 and v11 stay apart at every vertex, so the counter k still changes in every cycle.
        assertFalse(stable(" k : INT;\n v1 : INT;\n v11 : INT;\n", "v1 := 1;\nv11 := 2;\nk := k + 1;\ny := k;\n"));
        // c and c1 also stay apart in the loop unroller's reachability check, so the loop ends with c = 3.
        assertTrue(stable(" c : INT;\n c1 : INT;\n", "c := 0;\nWHILE c < 3 DO\n  c := c + 1;\nEND_WHILE;\ny := c;\n"));
    }
}
