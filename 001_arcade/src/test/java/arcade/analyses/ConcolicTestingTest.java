package arcade.analyses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import arcade.LibraryRun;
import arcade.exceptions.StaticAnalyzerException;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.analyses.concolic_testing.SymbolicExecutionController;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.staticanalyzer.plc.PlcStaticAnalyzer;
import org.junit.jupiter.api.Test;

import java.util.Set;

/**
 * Concolic testing through SymbolicExecutionController on an analyzer built with input
 * restrictions by PlcProgram.createStaticAnalyzer.
 */
class ConcolicTestingTest {

    // Line 8: reachable only with a negative x, which the random inputs never draw, so only the
    // solver can reach it. Line 11: never reachable.
    private static final String ST = "PROGRAM main\nVAR_INPUT\n x : INT;\nEND_VAR\nVAR_OUTPUT\n y : INT;\nEND_VAR\n"
            + "IF x < 0 THEN\n  y := 1;\nEND_IF;\nIF x > 10 AND x < 5 THEN\n  y := 3;\nEND_IF;\nEND_PROGRAM\n";

    // Lines 9, 14 and 17 are branches; a random first input (x > 100) would reach line 9's TRUE side.
    private static final String RESTRICTED_ST = "PROGRAM main\nVAR_INPUT\n x : INT;\n b : BOOL;\nEND_VAR\n"
            + "VAR_OUTPUT\n y : INT;\nEND_VAR\nIF x > 100 THEN\n  y := 1;\nELSE\n  y := 2;\nEND_IF;\n"
            + "IF x < 0 THEN\n  y := 3;\nEND_IF;\nIF x > 50 AND x < 20 THEN\n  y := 4;\nEND_IF;\nEND_PROGRAM\n";

    private static PlcStaticAnalyzer analyzer(String st, Set<String> restrictions) throws Exception {
        PlcProgram program = LibraryRun.program("a.st", st);
        ModelCheckerParameters parameters = LibraryRun.parameters(program, "main", "", null);
        return (PlcStaticAnalyzer) program.createStaticAnalyzer(
                (PlcSimulatorParameters) parameters.simulatorParameters, parameters.staticAnalyzerParameters, restrictions);
    }

    /** Unreached branch decisions ("line : value") and the number of unreachable vertices. */
    private static String conduct(String st, Set<String> restrictions) throws Exception {
        PlcStaticAnalyzer sa = analyzer(st, restrictions);
        sa.runGenerateAll();
        SymbolicExecutionController sec = new SymbolicExecutionController(sa, (PlcGenericHardware) sa.getHardware());
        String unreached = sec.conduct().toString();
        sec.resolveUnreachableSAVertices();
        return unreached + " " + sec.getUnreachableVertices().size();
    }

    @Test
    void inputRestrictionMakesABranchUnreachable() throws Exception {
        assertEquals("[11 : BTRUE] 2", conduct(ST, Set.of()));
        assertEquals("[8 : BTRUE, 11 : BTRUE] 4", conduct(ST, Set.of("x >= 10")));
    }

    @Test
    void restrictionFormsAndUnknownVariable() throws Exception {
        // Compact form, and "<" which becomes NOT(x >= 0)
        assertEquals("[8 : BTRUE, 11 : BTRUE] 4", conduct(ST, Set.of("x>=10")));
        assertEquals("[8 : BFALSE, 11 : BTRUE] 3", conduct(ST, Set.of("x < 0")));
        assertThrows(StaticAnalyzerException.class, () -> analyzer(ST, Set.of("z >= 1")));
    }

    @Test
    void firstInputsKeepTheRestrictions() throws Exception {
        assertEquals("[9 : BTRUE, 17 : BTRUE] 4", conduct(RESTRICTED_ST, Set.of("x < 50")));
        assertEquals("[9 : BTRUE, 14 : BTRUE, 17 : BTRUE] 6", conduct(RESTRICTED_ST, Set.of("x = 5")));
    }

    @Test
    void negativeLiteralRestriction() throws Exception {
        assertEquals("[8 : BTRUE, 11 : BTRUE] 4", conduct(ST, Set.of("x > -1")));
    }

    @Test
    void unreachableVerticesOfANestedBranchAreListedOnce() throws Exception {
        // The inner IF (line 9) lies in the never taken THEN part of line 8.
        assertEquals("[8 : BTRUE, 9 : BTRUE, 9 : BFALSE] 6", conduct("PROGRAM main\nVAR_INPUT\n x : INT;\nEND_VAR\n"
                + "VAR_OUTPUT\n y : INT;\nEND_VAR\nIF x > 10 AND x < 5 THEN\n  IF x = 1 THEN\n    y := 1;\n  END_IF;\n"
                + "  y := 3;\nEND_IF;\nEND_PROGRAM\n", Set.of()));
    }
}
