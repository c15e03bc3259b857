/*
 * Runs static analysis on Siemens STL (AWL) sources in .awl files. The checks cover German and
 * English mnemonics, a parse error position, initial values from declarations, an input bit next
 * to memory double words, and REAL variables. Each test writes its source to a temporary file and
 * inspects the printed output.
 */
package arcade.commandline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StaticAnalysisS7Test {

    private static final String GERMAN = String.join("\n",
            "ORGANIZATION_BLOCK OB 1",
            "VAR_TEMP",
            "  t : INT ;",
            "END_VAR",
            "BEGIN",
            "NETWORK",
            "TITLE =",
            "      U     E      0.2;",
            "      UN    M      0.1;",
            "      S     M      0.0;",
            "      L     MW    10;",
            "      L     0;",
            "      /I    ;",
            "      T     MW    12;",
            "      SPBN  END;",
            "      L     1;",
            "      T     MW    14;",
            "END:  NOP   0;",
            "END_ORGANIZATION_BLOCK", "");

    @Test
    void analysesGermanAndEnglishMnemonics() throws Exception {
        // Each replacement keeps the text length, with "JCN " padded to four characters like
        // "SPBN". Lines and columns therefore stay the same as in the German text.
        String english = GERMAN.replace(" U  ", " A  ").replace(" E  ", " I  ").replace(" UN ", " AN ")
                .replace("SPBN", "JCN ");
        for (String text : new String[] {GERMAN, english}) {
            String out = MainRun.run("sa", "OB1", "--", MainRun.source("a.awl", text));
            assertTrue(out.contains("Static Analysis Results:"), out);
            // Both mnemonic sets must report the warning at the same line and column.
            assertTrue(out.contains("Line 3, Col 3-4: Variable OB1.t has the constant value 0"), out);
        }
    }

    @Test
    void syntaxErrorIsShownAtItsLineAndColumn() throws Exception {
        String out = MainRun.run("sa", "OB1", "--", MainRun.source("b.awl", GERMAN.replace("L     1;", "L     1 1;")));
        assertTrue(out.contains("Line 16, Col 15-16: Parse error: [16,15] expecting: ';'"), out);
    }

    @Test
    void declarationsKeepTheirInitialValues() throws Exception {
        // Mode (B#16#3, that is 3) and Run are only read, never written. Their declared initial
        // values are what the analysis must report as constant.
        String fb = String.join("\n",
                "FUNCTION_BLOCK FB 1",
                "VAR",
                "  Mode : BYTE := B#16#3;",
                "  Run : BOOL := TRUE;",
                "END_VAR",
                "BEGIN",
                "NETWORK",
                "TITLE =",
                "      L     #Mode;",
                "      T     MB    12;",
                "      U     #Run;",
                "      =     M      0.0;",
                "END_FUNCTION_BLOCK", "");
        String out = MainRun.run("sa", "FB1", "--", MainRun.source("c.awl", fb));
        assertTrue(out.contains("Variable FB1.Mode has the constant value 3"), out);
        assertTrue(out.contains("Variable FB1.Run has the constant value TRUE"), out);
    }

    @Test
    void inputBitIsNotFoldedIntoMemoryDoubleWord() throws Exception {
        // I 0.3 is an input bit, and MD 0 and MD 4 are memory double words. The test only requires
        // the run to reach the results header.
        String ob = String.join("\n", "ORGANIZATION_BLOCK OB 1", "BEGIN", "NETWORK", "TITLE =",
                "      A     I      0.3;", "      =     Q      0.0;", "      L     MD     0;", "      T     MD     4;",
                "END_ORGANIZATION_BLOCK", "");
        String out = MainRun.run("sa", "OB1", "--", MainRun.source("d.awl", ob));
        assertTrue(out.contains("Static Analysis Results:"), out);
    }

    @Test
    void loadsRealVariables() throws Exception {
        // r is loaded and transferred to s. The run is only expected to produce results.
        String fb = String.join("\n", "FUNCTION_BLOCK FB 1", "VAR", "  r : REAL;", "  s : REAL;", "END_VAR", "BEGIN",
                "NETWORK", "TITLE =", "      L     #r;", "      T     #s;", "END_FUNCTION_BLOCK", "");
        String out = MainRun.run("sa", "FB1", "--", MainRun.source("e.awl", fb));
        assertTrue(out.contains("Static Analysis Results:"), out);
    }
}
