/*
 * Runs the explicit-state CTL model checker on small programs and checks its verdicts for the CTL
 * operators, counterexamples, a TON timer, CONTINUE in loops, shift and rotate functions, a trap
 * state and an S7 rising-edge instruction. Most tests go through check, which runs MainRun.mc and
 * looks for the exact line "Formula <f> is valid." or "is invalid.". Other tests pass a full
 * argument list to MainRun.run, or run OnTheFlyCtlController in-process so they can apply a
 * timeout.
 */
package arcade.modelchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.LibraryRun;
import arcade.commandline.MainRun;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ExplicitStateCtlTest {

    /**
     * reset wins over inc, and inc raises cnt only below 5, so cnt stays within 0..5. flag is
     * recomputed after cnt in every cycle, so it is TRUE exactly when cnt is 5.
     */
    static final String SATURATING = String.join("\n",
            "PROGRAM main",
            "VAR_INPUT inc : BOOL; reset : BOOL; END_VAR",
            "VAR cnt : INT; flag : BOOL; END_VAR",
            "  IF reset THEN",
            "    cnt := 0;",
            "  ELSIF inc AND cnt < 5 THEN",
            "    cnt := cnt + 1;",
            "  END_IF;",
            "  flag := cnt = 5;",
            "END_PROGRAM", "");

    /**
     * The expected line is built from the formula exactly as passed, so the checker has to echo
     * the formula text character for character.
     */
    private static void check(Path file, String formula, boolean valid, String... options) throws Exception {
        String out = MainRun.mc(file, formula, options);
        assertTrue(out.contains("Formula " + formula + " is " + (valid ? "valid." : "invalid.")), out);
    }

    @Test
    void operatorsDecideOnTheStateSpace() throws Exception {
        Path file = MainRun.source("e.st", SATURATING);
        // flag <=> cnt = 5 holds in every state once a cycle has run, and EF only needs one such
        // state.
        check(file, "AG (cnt <= 5) & EF (flag <=> cnt = 5)", true);
        // EG (cnt = 0) holds on the path where inc stays FALSE. AX (cnt <= 1) holds because one
        // cycle from 0 gives at most 1. The until formula is met by five increments in a row.
        check(file, "EG (cnt = 0) & AX (cnt <= 1) & E[cnt < 5 U cnt = 5]", true);
        // cnt * 2 - 10 <= 0 is the same as cnt <= 5. Both weak operators hold whether or not cnt
        // ever reaches 5. Abstract simulation is switched off for these checks.
        check(file, "A[cnt < 5 W cnt = 5] & A[cnt = 5 R cnt * 2 - 10 <= 0]", true, "PlcSimulatorParameters.abstractSimulation", "false");
        // Once cnt is 5 and reset stays FALSE, cnt remains 5, so a successor with cnt = 0 is not
        // forced.
        check(file, "AG (cnt = 5 => AX cnt = 0)", false);
        // AF (cnt = 5) fails because inc may stay FALSE forever. EX (cnt = 2) fails because the
        // first cycle yields at most 1.
        check(file, "AF (cnt = 5) | EX (cnt = 2)", false, "PlcSimulatorParameters.abstractSimulation", "false");
    }

    @Test
    void invalidInvariantGivesCounterexample() throws Exception {
        Path file = MainRun.source("e.st", SATURATING);
        // MainRun.run takes the command, the formula, the program name, option pairs, then "--"
        // and the source path.
        Object[] args = {"mc", "AG (cnt < 5)", "main", "PlcSimulatorParameters.exportMcJob", "false", "--", file};
        String out = MainRun.run(args);
        // Five increments bring cnt to 5, so the checker must report the violation and print a
        // witness trace.
        assertTrue(out.contains("is invalid.") && out.contains("Counterexample/Witness"), out);
    }

    @Test
    void resetDeadVariablesUsesTheStaticAnalysis() throws Exception {
        Path file = MainRun.source("e.st", SATURATING);
        check(file, "AG (cnt <= 5)", true, "PlcSimulatorParameters.resetDeadVariables", "true");
    }

    @Test
    void timerWithLiteralPresetIsSimulated() throws Exception {
        // q copies t1.Q, which under the usual TON behaviour only rises after IN has stayed TRUE
        // for the preset. So EF q needs time to pass with start held, and q implies start.
        Path file = MainRun.source("t.st", "PROGRAM main\nVAR_INPUT start : BOOL; END_VAR\nVAR t1 : TON; q : BOOL; END_VAR\n"
                + "  t1(IN := start, PT := T#2s);\n  q := t1.Q;\nEND_PROGRAM\n");
        check(file, "EF q & AG (q => start)", true);
    }

    @Test
    void continueGoesToTheStepOfForAndTheTestOfRepeat() throws Exception {
        // skipped is cleared at the start of each cycle, so i = 2 is skipped every time and g = 1
        // + 3 = 4. In the REPEAT loop, r = 1 adds n = 1; at r = 2, CONTINUE jumps to the UNTIL
        // test, which exits with n still 1. AX is needed because the initial state precedes the
        // first cycle.
        Path file = MainRun.source("c.st", String.join("\n",
                "PROGRAM main",
                "VAR_INPUT x : BOOL; END_VAR",
                "VAR i : INT; g : INT; r : INT; n : INT; skipped : BOOL; END_VAR",
                "  g := 0; skipped := FALSE;",
                "  FOR i := 1 TO 3 DO",
                "    IF i = 2 AND NOT skipped THEN skipped := TRUE; CONTINUE; END_IF;",
                "    g := g + i;",
                "  END_FOR;",
                "  r := 0; n := 0;",
                "  REPEAT",
                "    r := r + 1;",
                "    IF r = 2 THEN CONTINUE; END_IF;",
                "    n := n + 1;",
                "  UNTIL r >= 2",
                "  END_REPEAT;",
                "END_PROGRAM", ""));
        check(file, "AX AG (g = 4 & r = 2 & n = 1)", true);
    }

    @Test
    void libraryShiftsAndRotations() throws Exception {
        // 16#C001 is 1100 0000 0000 0001. SHL by 2 drops the top bits and gives 4, while SHR by 2
        // gives 0011 0000 0000 0000 = 12288. ROL by 1 gives 1000 0000 0000 0011 = 32771 and ROR by
        // 1 gives 1110 0000 0000 0000 = 57344. ROL of 16#81 by 1 in a BYTE gives 0000 0011 = 3.
        Path file = MainRun.source("s.st", "PROGRAM main\nVAR w : WORD := 16#C001; bt : BYTE := 16#81; a1 : WORD; a2 : WORD;"
                + " a3 : WORD; a4 : WORD; b1 : BYTE; END_VAR\n  a1 := SHL(IN := w, N := 2);\n  a2 := SHR(IN := w, N := 2);\n"
                + "  a3 := ROL(IN := w, N := 1);\n  a4 := ROR(IN := w, N := 1);\n  b1 := ROL(IN := bt, N := 1);\nEND_PROGRAM\n");
        check(file, "AX (a1 = 4 & a2 = 12288 & a3 = 32771 & a4 = 57344 & b1 = 3)", true);
    }

    @Test
    void untilBesideATrapStateIsDecided() {
        // st = 1 is a trap that never reaches st = 2; run in-process so that a hang fails the test
        String trap = "PROGRAM main\nVAR_INPUT go : BOOL; END_VAR\nVAR st : INT; END_VAR\n"
                + "  IF st = 0 THEN\n    IF go THEN st := 2; ELSE st := 1; END_IF;\n  END_IF;\nEND_PROGRAM\n";
        // E[st < 2 U st = 2] holds because go can take st from 0 straight to 2. st never exceeds 5
        // or reaches 7, so the inner A-until is false in every state and its negation under AX is
        // true. Both formulas must be decided even though st = 1 loops on itself forever.
        for (String formula : new String[] {"E[st < 2 U st = 2]", "!AX A[st > 5 U st = 7]"}) {
            // assertTimeoutPreemptively runs the lambda in another thread and aborts it after one
            // minute.
            ModelcheckingResult result = assertTimeoutPreemptively(Duration.ofMinutes(1), () -> new OnTheFlyCtlController(
                    LibraryRun.parameters(trap, "main", formula, "PlcSimulatorParameters.exportMcJob", "false")).run());
            assertEquals(FormulaStatus.TRUE, result.getStatistics().getModelCheckingResult(), formula);
        }
    }

    @Test
    void conditionWithConstantMinusVariableIsSplit() throws Exception {
        // 10 - x > 3 holds exactly for x < 7, and the REAL condition likewise for r < 7.0. Small
        // inputs reach y = 1 and z = 1, and large ones reach y = 2 and z = 2, so both EF parts
        // need the condition split on both sides.
        Path file = MainRun.source("m.st", "PROGRAM main\nVAR_INPUT x : INT; r : REAL; END_VAR\nVAR y : INT; z : INT; END_VAR\n"
                + "  IF 10 - x > 3 THEN y := 1; ELSE y := 2; END_IF;\n"
                + "  IF 10.0 - r > 3.0 THEN z := 1; ELSE z := 2; END_IF;\nEND_PROGRAM\n");
        check(file, "EF (y = 2 & z = 2) & EF (y = 1 & z = 1)", true);
    }

    @Test
    void s7RisingEdgeMemoryKeepsTheRlo() throws Exception {
        // The network loads inp, applies FP with mem as edge memory and assigns the result to q.
        // The formula requires mem to be TRUE in every state where inp is TRUE, so FP has to store
        // the loaded value in mem. The block is addressed as FB1 on the command line.
        Path file = MainRun.source("f.awl", String.join("\n", "FUNCTION_BLOCK FB 1", "VAR_INPUT", "  inp : BOOL;",
                "END_VAR", "VAR", "  mem : BOOL;", "  q : BOOL;", "END_VAR", "BEGIN", "NETWORK", "TITLE =",
                "      A     #inp;", "      FP    #mem;", "      =     #q;", "END_FUNCTION_BLOCK", ""));
        String out = MainRun.run("mc", "AG (!inp | mem)", "FB1", "PlcSimulatorParameters.exportMcJob", "false", "--", file);
        assertTrue(out.contains("Formula AG (!inp | mem) is valid."), out);
    }
}
