package arcade.modelchecker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.commandline.MainRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AbstractionOptionsTest {

    @Test
    void booleanAbstractionIsRefined() throws Exception {
        Path file = MainRun.source("ba.st", String.join("\n",
                "PROGRAM main",
                "VAR_INPUT a : BOOL; b : BOOL; END_VAR",
                "VAR x : INT := 1; y : INT; END_VAR",
                "  IF a AND b AND NOT a THEN x := 0; END_IF;",
                "  IF a OR b THEN y := 1; END_IF;",
                "END_PROGRAM", ""));
        String ba = "PlcSimulatorParameters.booleanAbstraction";
        assertTrue(MainRun.mc(file, "AG (x = 1)", ba, "true").contains("is valid."));
        String out = MainRun.mc(file, "AG (x = 1)", ba, "true", "ModelCheckerParameters.generateCounterexample", "false");
        assertTrue(out.contains("is valid."), out);
        assertTrue(MainRun.mc(file, "AG (y = 0)", ba, "true").contains("is invalid."));
    }

    @Test
    void modularAbstractionIsRefined() throws Exception {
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
        String[] ma = {"PlcSimulatorParameters.modularAbstraction", "true", "PlcSimulatorParameters.valueSetDomain", "true",
            "ModelCheckerParameters.generateCounterexample", "false"};
        String out = MainRun.mc(file, "AG (r <= 3)", ma);
        assertTrue(out.contains("is valid."), out);
        out = MainRun.mc(file, "AG (r < 3)", ma);
        assertTrue(out.contains("is invalid."), out);
        out = MainRun.mc(file, "AG (r < 3)", "PlcSimulatorParameters.predicateAbstraction", "true");
        assertTrue(out.contains("is invalid.") && out.contains("Counterexample/Witness"), out);
    }
}
