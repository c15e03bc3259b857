/*
 * Runs the sa and mc commands on IL programs written to temporary files with the .poe and .txt
 * extensions. The checks cover warnings, parse error positions, named call parameters, function
 * block bodies, jumps inside a block, comparison operators and a large binary literal. For mc runs
 * the formula is expected to be reported valid.
 */
package arcade.commandline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StaticAnalysisIlTest {

    private static final String PROGRAM = String.join("\n",
            "PROGRAM main",
            "VAR",
            "    x : BOOL;",
            "    i : INT;",
            "    t1 : TON;",
            "END_VAR",
            "    LD x",
            "    AND TRUE",
            "    ST x",
            "    CAL t1(IN := x, PT := T#5s)",
            "    LD i",
            "    DIV 0",
            "    ST i",
            "END_PROGRAM", "");

    @Test
    void analysesIlAlsoUnderAnotherExtension() throws Exception {
        // The same IL text is analysed under two file extensions, and both must give the results
        // header and the warning.
        for (String name : new String[] {"a.poe", "a.txt"}) {
            String out = MainRun.run("sa", "main", "--", MainRun.source(name, PROGRAM));
            assertTrue(out.contains("Static Analysis Results:"), out);
            assertTrue(out.contains("Possible division by zero"), out);
        }
    }

    @Test
    void syntaxErrorIsShownAtItsLineAndColumn() throws Exception {
        String out = MainRun.run("sa", "main", "--", MainRun.source("b.poe", PROGRAM.replace("ST x", "ST : x")));
        assertTrue(out.contains("Line 9, Col 8-8: Parse error"), out);
    }

    @Test
    void instructionWarningShowsItsInstructions() throws Exception {
        String program = String.join("\n",
                "FUNCTION_BLOCK acc",
                "VAR_INPUT a : INT; END_VAR",
                "VAR_OUTPUT s : INT; END_VAR",
                "  LD s",
                "  ADD a",
                "  ST s",
                "END_FUNCTION_BLOCK",
                "PROGRAM counter",
                "VAR_INPUT reset : BOOL; END_VAR",
                "VAR c : INT; f : acc; END_VAR",
                "  LD reset",
                "  JMPCN noreset",
                "  RET",
                "noreset:",
                "  LD c",
                "  ADD 1",
                "  ST c",
                "  CAL f(a := c)",
                "END_PROGRAM", "");
        String out = MainRun.run("sa", "counter", "--", MainRun.source("c.poe", program));
        // each POU's precision warning shows its own LD, ADD, ST, not the file's declarations
        assertTrue(out.matches("(?s).*lose precision[^\n]*:\n +LD +s\n +\\^+\n +ADD +a\n +\\^+\n +ST +s\n.*"), out);
        assertTrue(out.matches("(?s).*lose precision[^\n]*:\n +LD +c\n +\\^+\n +ADD +1\n +\\^+\n +ST +c\n.*"), out);
    }

    @Test
    void calledBlockLongerThanMainCompiles() throws Exception {
        // Pass stores to o three times in six instructions, twice as many as main's three. The
        // redefinition warning can only come from Pass's own body.
        String program = String.join("\n",
                "FUNCTION_BLOCK Pass",
                "VAR_INPUT i : BOOL; END_VAR",
                "VAR_OUTPUT o : BOOL; END_VAR",
                "    LD i",
                "    ST o",
                "    LD i",
                "    ST o",
                "    LD i",
                "    ST o",
                "END_FUNCTION_BLOCK",
                "PROGRAM main",
                "VAR_INPUT a : BOOL; END_VAR",
                "VAR c : Pass; v : BOOL; END_VAR",
                "    CAL c(i := a)",
                "    LD c.o",
                "    ST v",
                "END_PROGRAM", "");
        String out = MainRun.run("sa", "main", "--", MainRun.source("f.poe", program));
        // the block's own code is analysed, not main's in its place
        assertTrue(out.contains("Potential redefinition of output o in one cycle"), out);
    }

    @Test
    void jumpsOfABlockPlacedAfterOthersStayInTheBlock() throws Exception {
        // cnt rises by one only when rt.Q is TRUE after the call. Once it passes 3 it is set back
        // to 0, so at the end of each cycle cnt is at most 3. Trace: cnt 3, a rising edge gives 4,
        // GT 3 is TRUE, JMPCN falls through, and cnt becomes 0.
        String program = String.join("\n",
                "PROGRAM main",
                "VAR_INPUT a : BOOL; END_VAR",
                "VAR rt : R_TRIG; cnt : INT; END_VAR",
                "    CAL rt(CLK := a)",
                "    LD rt.Q",
                "    JMPCN skip",
                "    LD cnt",
                "    ADD 1",
                "    ST cnt",
                "skip:",
                "    LD cnt",
                "    GT 3",
                "    JMPCN done",
                "    LD 0",
                "    ST cnt",
                "done:",
                "    LD cnt",
                "    ST cnt",
                "END_PROGRAM", "");
        String out = MainRun.run("mc", "AG (cnt <= 3) & EF (cnt = 3)", "main", "PlcSimulatorParameters.exportMcJob", "false",
                "--", MainRun.source("j.poe", program));
        assertTrue(out.contains("is valid."), out);
    }

    @Test
    void namedCallParametersGoToTheirInputs() throws Exception {
        // r is p AND NOT q. With q FALSE the call must give r = x, which makes AG (v = x) valid.
        // If the named arguments landed on each other's inputs, r would be FALSE AND NOT x, which
        // is always FALSE.
        String program = String.join("\n",
                "FUNCTION_BLOCK Sub2",
                "VAR_INPUT p : BOOL; q : BOOL; END_VAR",
                "VAR_OUTPUT r : BOOL; END_VAR",
                "    LD p",
                "    ANDN q",
                "    ST r",
                "END_FUNCTION_BLOCK",
                "PROGRAM main",
                "VAR_INPUT x : BOOL; END_VAR",
                "VAR f : Sub2; v : BOOL; END_VAR",
                "    CAL f(q := FALSE, p := x)",
                "    LD f.r",
                "    ST v",
                "END_PROGRAM", "");
        String out = MainRun.run("mc", "AG (v = x)", "main", "PlcSimulatorParameters.exportMcJob", "false", "--",
                MainRun.source("n.poe", program));
        assertTrue(out.contains("Formula AG (v = x) is valid."), out);
    }

    @Test
    void lessAndNotEqualCompareAsInSt() throws Exception {
        // c counts up while c < 10 and inc hold. d is c <> 3. e compares c with the parenthesised
        // 2 + 2, so e means c <= 4.
        String program = String.join("\n",
                "PROGRAM main",
                "VAR_INPUT inc : BOOL; END_VAR",
                "VAR c : INT; d : BOOL; e : BOOL; END_VAR",
                "    LD c",
                "    LT 10",
                "    AND inc",
                "    JMPCN l",
                "    LD c",
                "    ADD 1",
                "    ST c",
                "l:",
                "    LD c",
                "    NE 3",
                "    ST d",
                "    LD c",
                "    LE( 2",
                "    ADD 2",
                "    )",
                "    ST e",
                "END_PROGRAM", "");
        // The counter stops once c < 10 fails, so c never exceeds 10. AX skips the initial state,
        // before any cycle has set d and e.
        String formula = "AG (c <= 10) & AX AG ((d <=> c != 3) & (e <=> c <= 4))";
        String out = MainRun.mc(MainRun.source("c.poe", program), formula);
        assertTrue(out.contains("Formula " + formula + " is valid."), out);
    }

    @Test
    void binaryLiteralWithTheTopBitOfADword() throws Exception {
        // The literal sets only bit 31. As a signed 32-bit value that pattern would be negative.
        String program = String.join("\n",
                "PROGRAM main",
                "VAR d : DWORD; END_VAR",
                "    LD 2#1000_0000_0000_0000_0000_0000_0000_0000",
                "    ST d",
                "END_PROGRAM", "");
        String out = MainRun.run("sa", "main", "--", MainRun.source("d.poe", program));
        // 2#1 followed by 31 zeros is 2147483648, which fits a DWORD
        assertTrue(out.contains("No Problems found!"), out);
    }
}
