/*
 * Runs the command line program in its own JVM through MainRun and checks its printed messages for
 * bad mc arguments and for a source syntax error. The arguments follow the order mode, formula,
 * entry point, option name and value pairs, "--", then the file.
 */
package arcade.commandline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CommandLineChecksTest {

    @Test
    void reportsBadArguments() throws Exception {
        Path file = MainRun.source("a.st", "PROGRAM main\nVAR x : INT; END_VAR\n  x := 1;\nEND_PROGRAM\n");
        // The unknown option is reported, but model checking still goes on. The formula holds
        // because x is 1 after every cycle.
        String out = MainRun.run("mc", "AG (x <= 1)", "main", "Foo.bar", "1", "PlcSimulatorParameters.exportMcJob", "false", "--", file);
        assertTrue(out.contains("Specified option Foo.bar does not exist.") && out.contains("is valid."), out);
        out = MainRun.run("mc", "AG (x <= 1)", "main", "PlcSimulatorParameters.exportMcJob", "--", file);
        assertTrue(out.contains("Please specify a value for parameter PlcSimulatorParameters.exportMcJob"), out);
        // Nothing follows "--", so there is no program file.
        assertTrue(MainRun.run("mc", "AG (x <= 1)", "main", "--").contains("Please specify a program file."));
        assertTrue(MainRun.run("mc", "AG (x <= 1)", "nosuch", "--", file).contains("Could not find the specified entry point."));
        // The formula is cut off after "<=", so its parser hits the end of input and the run is
        // cancelled.
        out = MainRun.run("mc", "AG (x <= ", "main", "PlcSimulatorParameters.exportMcJob", "false", "--", file);
        assertTrue(out.contains("Encountered \"<EOF>\" at line 1, column 9.") && out.contains("Model checking cancelled."), out);
    }

    @Test
    void syntaxErrorShowsTheLine() throws Exception {
        Path file = MainRun.source("s.st", "PROGRAM main\nVAR x : INT; END_VAR\n  x := x + ;\nEND_PROGRAM\n");
        String out = MainRun.run("mc", "AG (x <= 1)", "main", "--", file);
        // The semicolon stands in column 12, where an operand is expected. The range end is one
        // past the last character.
        assertTrue(out.contains("  Line 3, Col 12-13: Parse error: "), out);
        // The offending line is echoed with four extra leading spaces.
        assertTrue(out.contains("\n      x := x + ;\n"), out);
    }
}
