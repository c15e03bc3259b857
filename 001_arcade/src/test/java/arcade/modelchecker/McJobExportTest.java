/*
 * Checks that an invariant job is exported to the folder given by exportDumpPath, with one .dot
 * and one .smt2 file per encoding directory, and that a formula which is not an invariant is still
 * model checked. For "AG (cnt <= 5)" with program main, the file stem is main_AG__cnt____5_: each
 * space, bracket and comparison sign became one underscore. Each test puts its dump folder beside
 * its own source file.
 */
package arcade.modelchecker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.commandline.MainRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class McJobExportTest {

    /**
     * cnt rises with inc and falls back to 0 once it passes 5, so AG (cnt <= 5) holds and AF (cnt
     * = 3) fails when inc stays FALSE.
     */
    static final String COUNTER = String.join("\n",
            "PROGRAM main",
            "VAR_INPUT inc : BOOL; END_VAR",
            "VAR cnt : INT; END_VAR",
            "  IF inc THEN cnt := cnt + 1; END_IF;",
            "  IF cnt > 5 THEN cnt := 0; END_IF;",
            "END_PROGRAM", "");

    @Test
    void invariantIsExportedAndOtherFormulasAreChecked() throws Exception {
        Path file = MainRun.source("c.st", COUNTER);
        Path dump = file.resolveSibling("dump");
        MainRun.run("mc", "AG (cnt <= 5)", "main", "PlcSimulatorParameters.exportDumpPath", dump, "--", file);
        // Each exported .smt2 file must open with the Horn clause logic declaration.
        for (String dir : new String[] {"composite", "composite_ma", "inlined"}) {
            assertTrue(Files.exists(dump.resolve(dir).resolve("main_AG__cnt____5_.dot")), dir);
            String smt = Files.readString(dump.resolve(dir).resolve("main_AG__cnt____5_.smt2"));
            assertTrue(smt.startsWith("(set-logic HORN)"), smt);
        }
        // The same dump path is set again, but AF is not an invariant, so a verdict must still be
        // printed.
        String out = MainRun.run("mc", "AF (cnt = 3)", "main", "PlcSimulatorParameters.exportDumpPath", dump, "--", file);
        assertTrue(out.contains("Formula AF (cnt = 3) is invalid."), out);
    }

    @Test
    void exportWithoutModeSpaces() throws Exception {
        Path file = MainRun.source("c.st", COUNTER);
        Path dump = file.resolveSibling("dump");
        // With mode spaces off, the composite_ma and inlined encodings must still be written.
        String out = MainRun.run("mc", "AG (cnt <= 5)", "main", "PlcSimulatorParameters.exportDumpPath", dump,
                "PlcSimulatorParameters.useModeSpace", "false", "--", file);
        assertTrue(Files.exists(dump.resolve("composite_ma/main_AG__cnt____5_.smt2")), out);
        assertTrue(Files.exists(dump.resolve("inlined/main_AG__cnt____5_.smt2")), out);
    }

    @Test
    void negationIsExportedAsArithmetic() throws Exception {
        // Two string replacements add neg and the assignment neg := -cnt before END_PROGRAM. The
        // inlined encoding must then contain an SMT-LIB arithmetic minus applied to main_cnt.
        Path file = MainRun.source("c.st", COUNTER.replace("cnt : INT;", "cnt : INT; neg : INT;").replace("END_PROGRAM", "  neg := -cnt;\nEND_PROGRAM"));
        Path dump = file.resolveSibling("dump");
        MainRun.run("mc", "AG (cnt <= 5)", "main", "PlcSimulatorParameters.exportDumpPath", dump, "--", file);
        String smt = Files.readString(dump.resolve("inlined/main_AG__cnt____5_.smt2"));
        assertTrue(smt.contains("(- main_cnt"), smt);
    }
}
