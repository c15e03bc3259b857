/*
 * Checks each SMT-based invariant back end in this suite on a shared pair of counters, and probes
 * individual encoding details with small programs. The back ends are standard, ABE and DLBE
 * bounded model checking, CHC solving with and without mode spaces, and SMT predicate abstraction.
 * The details cover bit-vector wrap-around and zero extension, arithmetic negation, initial-state
 * checks, MOD sign, multiplication, timer output and output parameters. The safe and unsafe
 * sources are written once before all tests, and assertVerdicts expects "valid" for one and
 * "invalid" for the other under the same options. The last test runs DroppedContext.main through
 * MainRun.runClass and inspects its printed line, to see that a solver and a term still work after
 * their Z3 context became unreachable.
 */
package arcade.modelchecker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import arcade.commandline.MainRun;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Solver;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

/** Invariant checking through BMC, CHC and SMT predicate abstraction, on a safe and an unsafe counter. */
class SmtModelCheckingTest {

    /**
     * This is the formula used by assertVerdicts and by the multiplication test.
     */
    private static final String FORMULA = "AG (cnt <= 5)";
    /**
     * safe and unsafe are static and set in programs, so every test can rely on them being written
     * before it runs.
     */
    private static Path safe;
    private static Path unsafe;

    @BeforeAll
    static void programs() throws Exception {
        // The safe counter stops adding 1 once it reaches 5, so cnt never exceeds 5. The unsafe
        // counter adds 3 while below 10 and goes 0, 3, 6, breaking the bound after two increments,
        // well inside a cycle bound of 5.
        safe = MainRun.source("safe.st", counter("cnt < 5", 1));
        unsafe = MainRun.source("unsafe.st", counter("cnt < 10", 3));
    }

    /**
     * Builds a program where cnt starts at 0 and grows by step while inc is TRUE and the guard
     * holds.
     */
    private static String counter(String guard, int step) {
        return "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR cnt : INT := 0; END_VAR\n"
                + "  IF inc AND " + guard + " THEN\n    cnt := cnt + " + step + ";\n  END_IF;\nEND_PROGRAM\n";
    }

    /**
     * Both programs are checked with the same options, so each back end must prove one and refute
     * the other.
     */
    private static void assertVerdicts(String... options) throws Exception {
        String out = check(safe, FORMULA, options);
        assertTrue(out.contains("Formula " + FORMULA + " is valid."), out);
        out = check(unsafe, FORMULA, options);
        assertTrue(out.contains("Formula " + FORMULA + " is invalid."), out);
    }

    private static String check(Path file, String formula, String... options) throws Exception {
        return MainRun.mc(file, formula, options);
    }

    @Test
    void standardBmc() throws Exception {
        // With bound 5, the violation of the unsafe counter at its second increment lies inside
        // the explored depth.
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
        String[] options = {"PlcSimulatorParameters.useDlbeBmcForInvariant", "true", "PlcSimulatorParameters.bmcCycleBound", "5",
                "PlcSimulatorParameters.useBvEncoding", "true"};
        assertVerdicts(options);
        // 120 + 5 + 5 wraps around to a negative SINT, which only bit-vectors see.
        Path overflow = MainRun.source("overflow.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR cnt : SINT := 120; END_VAR\n"
                + "  IF inc THEN\n    cnt := cnt + 5;\n  END_IF;\nEND_PROGRAM\n");
        // 130 does not fit a SINT (at most 127); in 8-bit two's complement it is -126, reached
        // after the second increment.
        String out = check(overflow, "AG (cnt >= 0)", options);
        assertTrue(out.contains("Formula AG (cnt >= 0) is invalid."), out);
    }

    @Test
    void chcSolverWithoutModeSpace() throws Exception {
        // The CHC encoding is checked here with mode spaces switched off.
        assertVerdicts("PlcSimulatorParameters.useChcSolver", "true", "PlcSimulatorParameters.useModeSpace", "false");
        // arithmetic negation, not a logical one
        Path negation = MainRun.source("neg.st", counter("cnt < 5", 1).replace("END_IF;", "END_IF;\n  neg := -cnt;")
                .replace("cnt : INT := 0;", "cnt : INT := 0; neg : INT;"));
        String out = check(negation, "AG (neg + cnt = 0)", "PlcSimulatorParameters.useChcSolver", "true");
        assertTrue(out.contains("is valid."), out);
    }

    @Test
    void chcSolverChecksInitialState() throws Exception {
        // x is 7 before the first cycle, 0 at every cycle end.
        Path file = MainRun.source("init.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR x : INT := 7; END_VAR\n"
                + "  x := 0;\nEND_PROGRAM\n");
        // The invalid verdict requires the initial state to be among the states the CHC encoding
        // checks.
        String out = check(file, "AG (x = 0)", "PlcSimulatorParameters.useChcSolver", "true");
        assertTrue(out.contains("Formula AG (x = 0) is invalid."), out);
    }

    @Test
    void chcSolverWithModeSpace() throws Exception {
        // A function block variable named DiagCode is taken as mode variable; its mode space is 0 -> 1 -> 2 -> 0.
        Path file = MainRun.source("modes.st", String.join("\n",
                "FUNCTION_BLOCK Dev",
                "VAR_INPUT req : BOOL; ack : BOOL; END_VAR",
                "VAR_OUTPUT DiagCode : INT := 0; END_VAR",
                "  CASE DiagCode OF",
                "    0: IF req THEN DiagCode := 1; END_IF;",
                "    1: IF ack THEN DiagCode := 2; END_IF;",
                "    2: IF NOT req THEN DiagCode := 0; END_IF;",
                "  END_CASE;",
                "END_FUNCTION_BLOCK",
                "PROGRAM main",
                "VAR_INPUT r : BOOL; a : BOOL; END_VAR",
                "VAR d : Dev; m : INT := 0; END_VAR",
                "  d(req := r, ack := a);",
                "  m := d.DiagCode;",
                "END_PROGRAM", ""));
        // Mode spaces are switched on, so the output must report that the encoding uses them.
        String[] options = {"PlcSimulatorParameters.useChcSolver", "true", "PlcSimulatorParameters.useModeSpace", "true"};
        String out = check(file, "AG (m <= 2)", options);
        assertTrue(out.contains("Encoding does use mode space") && out.contains("Formula AG (m <= 2) is valid."), out);
        // With r and then a TRUE, DiagCode goes 0, 1, 2, so m reaches 2 and m <= 1 fails.
        out = check(file, "AG (m <= 1)", options);
        assertTrue(out.contains("Formula AG (m <= 1) is invalid."), out);
    }

    @Test
    void predicateAbstraction() throws Exception {
        // Predicate abstraction runs without a bound and must still separate the safe counter from
        // the unsafe one.
        assertVerdicts("PlcSimulatorParameters.SMTPredicateAbstraction", "true");
    }

    @Test
    void predicateAbstractionViolatedInInitialState() throws Exception {
        // cnt starts at 0: the counterexample is the initial state alone.
        String out = check(safe, "AG (cnt >= 1)", "PlcSimulatorParameters.SMTPredicateAbstraction", "true");
        assertTrue(out.contains("Formula AG (cnt >= 1) is invalid."), out);
    }

    @Test
    void predicateAbstractionJudgesOnlyCycleEnds() throws Exception {
        // t is 5 between the two statements, but 0 at every cycle end.
        Path file = MainRun.source("mid.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR t : INT := 0; END_VAR\n"
                + "  IF inc THEN\n    t := 5;\n  END_IF;\n  t := 0;\nEND_PROGRAM\n");
        String out = check(file, "AG (t = 0)", "PlcSimulatorParameters.SMTPredicateAbstraction", "true");
        assertTrue(out.contains("Formula AG (t = 0) is valid."), out);
    }

    @Test
    void predicateAbstractionLetsTimerOutputRise() throws Exception {
        Path file = MainRun.source("ton.st", "PROGRAM main\nVAR_INPUT x : BOOL; END_VAR\nVAR t : TON; q : BOOL; END_VAR\n"
                + "  t(IN := x, PT := T#2s);\n  q := t.Q;\nEND_PROGRAM\n");
        // With x held TRUE, t.Q rises after the preset time, so the abstraction has to allow time
        // to pass for AG (!q) to fail.
        String out = check(file, "AG (!q)", "PlcSimulatorParameters.SMTPredicateAbstraction", "true");
        assertTrue(out.contains("Formula AG (!q) is invalid."), out);
    }

    @Test
    void predicateAbstractionModTakesDividendSign() throws Exception {
        // -7 MOD 3 is -1, as in the simulator (a divisor-signed modulo would give 2); 0 - 1 is -1 too.
        Path file = MainRun.source("mod.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR a : INT := -7; r : INT := -1; END_VAR\n"
                + "  IF inc THEN a := -7; END_IF;\n  r := a MOD 3;\nEND_PROGRAM\n");
        // r is -1 at the start and after every cycle, and the formula compares it with 0 - 1.
        String out = check(file, "AG (r = 0 - 1)", "PlcSimulatorParameters.SMTPredicateAbstraction", "true");
        assertTrue(out.contains("Formula AG (r = 0 - 1) is valid."), out);
    }

    @Test
    void predicateAbstractionEncodesMultiplication() throws Exception {
        // 0, 3, 9, ...: the bound is passed in the second cycle.
        Path file = MainRun.source("mul.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR cnt : INT := 0; END_VAR\n"
                + "  IF inc AND cnt < 10 THEN\n    cnt := cnt * 2 + 3;\n  END_IF;\nEND_PROGRAM\n");
        // cnt goes 0, 3, 9, so the second increment already breaks cnt <= 5.
        String out = check(file, FORMULA, "PlcSimulatorParameters.SMTPredicateAbstraction", "true");
        assertTrue(out.contains("Formula " + FORMULA + " is invalid."), out);
    }

    @Test
    void dlbeBmcWithBitvectorsZeroExtendsUnsigned() throws Exception {
        // USINT 200 widened to INT stays 200.
        Path file = MainRun.source("ext.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nVAR u : USINT := 200; i : INT := 0; END_VAR\n"
                + "  i := u;\nEND_PROGRAM\n");
        // As a signed 8-bit value, 200 would read as -56. Only zero extension keeps i at 200,
        // which is why i >= 0 stays valid within bound 3.
        String out = check(file, "AG (i >= 0)", "PlcSimulatorParameters.useDlbeBmcForInvariant", "true",
                "PlcSimulatorParameters.bmcCycleBound", "3", "PlcSimulatorParameters.useBvEncoding", "true");
        assertTrue(out.contains("Formula AG (i >= 0) is valid."), out);
    }

    @Test
    void chcSolverOnEmptyBody() throws Exception {
        // The input changes from cycle to cycle even though the body is empty.
        Path file = MainRun.source("empty.st", "PROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\nEND_PROGRAM\n");
        // inc is a free input, so a cycle with inc TRUE breaks AG (!inc).
        String out = check(file, "AG (!inc)", "PlcSimulatorParameters.useChcSolver", "true");
        assertTrue(out.contains("Formula AG (!inc) is invalid."), out);
    }

    @Test
    void predicateAbstractionCopiesOutputsBack() throws Exception {
        // y follows x + 1 through the output parameter, so it reaches 6.
        Path file = MainRun.source("out.st", "FUNCTION_BLOCK Inc\nVAR_INPUT a : INT; END_VAR\nVAR_OUTPUT b : INT; END_VAR\n"
                + "  b := a + 1;\nEND_FUNCTION_BLOCK\nPROGRAM main\nVAR_INPUT inc : BOOL; END_VAR\n"
                + "VAR f : Inc; x : INT := 0; y : INT := 0; END_VAR\n"
                + "  IF inc AND x < 5 THEN\n    x := x + 1;\n  END_IF;\n  f(a := x, b => y);\nEND_PROGRAM\n");
        // x rises to 5 and y receives b = x + 1 through the output binding, so y reaches 4 and the
        // bound 3 fails.
        String out = check(file, "AG (y <= 3)", "PlcSimulatorParameters.SMTPredicateAbstraction", "true");
        assertTrue(out.contains("Formula AG (y <= 3) is invalid."), out);
    }

    /** Keeps a solver and a term of a dropped Z3 context, collects the context, then checks. */
    public static final class DroppedContext {
        public static void main(String[] args) throws Exception {
            // The context is created with an empty configuration map.
            Context ctx = new Context(Map.of());
            Solver solver = ctx.mkSolver();
            Term<Sort.Bool> term = new Term.Not(new Const<>(ctx.BOOL, "x"));
            // Clearing the only local reference makes the context object unreachable, while the
            // solver and the term still refer to it.
            ctx = null;
            // System.gc and runFinalization are only requests, so they are repeated to give
            // collection, and any cleanup tied to it, several chances to run.
            for (int i = 0; i < 5; i++) {
                System.gc();
                System.runFinalization();
            }
            // The solver and term are used only after the collection attempts, so the printed line
            // shows whether they still work.
            solver.add(term);
            System.out.println("sat " + solver.check() + " " + term);
        }
    }

    @Test
    void z3ContextOutlivesTheTermsAndSolversMadeInIt() throws Exception {
        // The expected line has the verdict true from solver.check and the term printed as (not
        // x!0).
        String out = MainRun.runClass(DroppedContext.class.getName());
        assertTrue(out.contains("sat true (not x!0)"), out);
    }
}
