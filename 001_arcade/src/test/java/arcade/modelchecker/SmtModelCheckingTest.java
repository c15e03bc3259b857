package arcade.modelchecker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import arcade.commandline.MainRun;

/** Invariant checking through BMC, CHC and SMT predicate abstraction, on a safe and an unsafe counter. */
class SmtModelCheckingTest {

    private static final String FORMULA = "AG (cnt <= 5)";
    private static Path safe;
    private static Path unsafe;

    @BeforeAll
    static void programs() throws Exception {
        safe = MainRun.source("safe.st", counter("cnt < 5", 1));
        unsafe = MainRun.source("unsafe.st", counter("cnt < 10", 3));
    }

    private static String counter(String guard, int step) {
        return "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR cnt : INT := 0; END_VAR\n"
                + "  IF inc AND " + guard + " THEN\n    cnt := cnt + " + step + ";\n  END_IF;\nEND_PROGRAM\n";
    }

    private static void assertVerdicts(String... options) throws Exception {
        String out = check(safe, options);
        assertTrue(out.contains("Formula " + FORMULA + " is valid."), out);
        out = check(unsafe, options);
        assertTrue(out.contains("Formula " + FORMULA + " is invalid."), out);
    }

    private static String check(Path file, String... options) throws Exception {
        Object[] args = new Object[options.length + 7];
        args[0] = "mc";
        args[1] = FORMULA;
        args[2] = "main";
        args[3] = "PlcSimulatorParameters.exportMcJob";
        args[4] = "false";
        System.arraycopy(options, 0, args, 5, options.length);
        args[args.length - 2] = "--";
        args[args.length - 1] = file;
        return MainRun.run(args);
    }

    @Test
    void standardBmc() throws Exception {
        assertVerdicts("PlcSimulatorParameters.useStdBmcForInvariant", "true", "PlcSimulatorParameters.bmcCycleBound", "5");
    }

    @Test
    void abeBmc() throws Exception {
        assertVerdicts("PlcSimulatorParameters.useAbeBmcForInvariant", "true", "PlcSimulatorParameters.bmcCycleBound", "5");
    }

    @Test
    void dlbeBmc() throws Exception {
        assertVerdicts("PlcSimulatorParameters.useDlbeBmcForInvariant", "true", "PlcSimulatorParameters.bmcCycleBound", "5");
    }

    @Test
    void dlbeBmcWithBitvectors() throws Exception {
        assertVerdicts("PlcSimulatorParameters.useDlbeBmcForInvariant", "true", "PlcSimulatorParameters.bmcCycleBound", "5",
                "PlcSimulatorParameters.useBvEncoding", "true");
    }

    @Test
    void chcSolverWithoutModeSpace() throws Exception {
        assertVerdicts("PlcSimulatorParameters.useChcSolver", "true", "PlcSimulatorParameters.useModeSpace", "false");
    }

    @Test
    void chcSolverWithModeSpace() throws Exception {
        assertVerdicts("PlcSimulatorParameters.useChcSolver", "true", "PlcSimulatorParameters.useModeSpace", "true");
    }

    @Test
    void predicateAbstraction() throws Exception {
        assertVerdicts("PlcSimulatorParameters.SMTPredicateAbstraction", "true");
    }

    @Test
    void predicateAbstractionEncodesMultiplication() throws Exception {
        // 0, 3, 9, ...: the bound is passed in the second cycle.
        Path file = MainRun.source("mul.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR cnt : INT := 0; END_VAR\n"
                + "  IF inc AND cnt < 10 THEN\n    cnt := cnt * 2 + 3;\n  END_IF;\nEND_PROGRAM\n");
        String out = check(file, "PlcSimulatorParameters.SMTPredicateAbstraction", "true");
        assertTrue(out.contains("Formula " + FORMULA + " is invalid."), out);
    }
}
