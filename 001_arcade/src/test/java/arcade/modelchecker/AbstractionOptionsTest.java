/*
 * Checks that several simulator abstraction and reduction options still give exact verdicts on
 * small Structured Text programs. Each test passes program text to MainRun.source to get a path.
 * It then calls MainRun.mc with a formula and option name/value strings in alternating order, and
 * searches the returned output for "is valid." or "is invalid.". The assertion messages carry the
 * whole output, so a failure shows what the checker printed.
 */
package arcade.modelchecker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.commandline.MainRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AbstractionOptionsTest {

    @Test
    void booleanAbstractionIsRefined() throws Exception {
        // The first IF condition a AND b AND NOT a can never hold, so x stays 1 in every cycle.
        // The valid verdict therefore needs the boolean abstraction to keep both reads of a tied
        // together. The second IF sets y to 1 whenever a or b is TRUE, so AG (y = 0) must fail.
        Path file = MainRun.source("ba.st", String.join("\n",
                "PROGRAM main",
                "VAR_INPUT a : BOOL; b : BOOL; END_VAR",
                "VAR x : INT := 1; y : INT; END_VAR",
                "  IF a AND b AND NOT a THEN x := 0; END_IF;",
                "  IF a OR b THEN y := 1; END_IF;",
                "END_PROGRAM", ""));
        String ba = "PlcSimulatorParameters.booleanAbstraction";
        assertTrue(MainRun.mc(file, "AG (x = 1)", ba, "true").contains("is valid."));
        // This repeats the valid check with counterexample generation switched off, so the verdict
        // does not rest on that step.
        String out = MainRun.mc(file, "AG (x = 1)", ba, "true", "ModelCheckerParameters.generateCounterexample", "false");
        assertTrue(out.contains("is valid."), out);
        assertTrue(MainRun.mc(file, "AG (y = 0)", ba, "true").contains("is invalid."));
    }

    @Test
    void modularAbstractionIsRefined() throws Exception {
        // sat raises o by one while up is TRUE and o is below 3. With u held TRUE, r goes 0, 1, 2,
        // 3 and then stays at 3, so r <= 3 holds and r < 3 does not.
        Path file = MainRun.source("ma.st", String.join("\n",
                "FUNCTION_BLOCK sat",
                "VAR_INPUT up : BOOL; END_VAR",
                "VAR_OUTPUT o : INT; END_VAR",
                "  IF up AND o < 3 THEN o := o + 1; END_IF;",
                "END_FUNCTION_BLOCK",
                "PROGRAM main",
                "VAR_INPUT u : BOOL; END_VAR",
                "VAR f : sat; r : INT; END_VAR",
                "  f(up := u);",
                "  r := f.o;",
                "END_PROGRAM", ""));
        // These option pairs are shared by both modular checks. They switch on the value-set
        // domain and switch off counterexample generation.
        String[] ma = {"PlcSimulatorParameters.modularAbstraction", "true", "PlcSimulatorParameters.valueSetDomain", "true",
            "ModelCheckerParameters.generateCounterexample", "false"};
        String out = MainRun.mc(file, "AG (r <= 3)", ma);
        assertTrue(out.contains("is valid."), out);
        // Because r really reaches 3, the abstraction has to report this bound as broken rather
        // than prove it.
        out = MainRun.mc(file, "AG (r < 3)", ma);
        assertTrue(out.contains("is invalid."), out);
        // Predicate abstraction alone must find the same violation, and this time it must print a
        // counterexample trace.
        out = MainRun.mc(file, "AG (r < 3)", "PlcSimulatorParameters.predicateAbstraction", "true");
        assertTrue(out.contains("is invalid.") && out.contains("Counterexample/Witness"), out);
    }

    @Test
    void compressStatesReplaysCounterexample() throws Exception {
        // x toggles every cycle and n rises only in cycles where x ends TRUE. That gives n = 1, 2,
        // 3 after cycles 1, 3 and 5, so AG (n < 3) fails and the trace has to be replayed over
        // compressed states.
        Path file = MainRun.source("toggle.st", String.join("\n",
                "PROGRAM main",
                "VAR x : BOOL := FALSE; n : INT := 0; END_VAR",
                "  x := NOT x;",
                "  IF x THEN n := n + 1; END_IF;",
                "  IF n > 3 THEN n := 0; END_IF;",
                "END_PROGRAM", ""));
        String out = MainRun.mc(file, "AG (n < 3)", "PlcSimulatorParameters.compressStates", "true");
        assertTrue(out.contains("is invalid.") && out.contains("Counterexample/Witness"), out);
    }

    @Test
    void resetDeadVariablesKeepsReadArrayElements() throws Exception {
        // idx walks 0, 1, 2 and wraps. When w is TRUE, the element a[idx] rises by one and drops
        // back to 0 past 2, so each element stays in 0..2. All three can sit at 2, giving sum = 6.
        // The invalid verdict for sum <= 5 therefore needs every element to keep its value across
        // cycles while dead variables are reset.
        Path file = MainRun.source("arrays.st", String.join("\n",
                "PROGRAM main",
                "VAR_INPUT w : BOOL; END_VAR",
                "VAR a : ARRAY[0..2] OF INT; idx : INT := 0; sum : INT := 0; END_VAR",
                "  IF w THEN",
                "    a[idx] := a[idx] + 1;",
                "    IF a[idx] > 2 THEN a[idx] := 0; END_IF;",
                "  END_IF;",
                "  idx := idx + 1;",
                "  IF idx > 2 THEN idx := 0; END_IF;",
                "  sum := a[0] + a[1] + a[2];",
                "END_PROGRAM", ""));
        String rd = "PlcSimulatorParameters.resetDeadVariables";
        String out = MainRun.mc(file, "AG (sum <= 6)", rd, "true");
        assertTrue(out.contains("is valid."), out);
        out = MainRun.mc(file, "AG (sum <= 5)", rd, "true");
        assertTrue(out.contains("is invalid."), out);
    }
}
