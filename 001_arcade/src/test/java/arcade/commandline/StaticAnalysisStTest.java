/*
 * Runs the sa command on ST sources and checks the reported warnings, their line and column ranges
 * and caret excerpts. It also checks cases that must stay without a warning, such as a reference
 * with two targets, masked XOR, a power of a variable and a constant left operand. Column ranges
 * end one past the last character.
 */
package arcade.commandline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StaticAnalysisStTest {

    @Test
    void reportsWarningsWithCaretExcerpts() throws Exception {
        Path file = MainRun.source("a.st", String.join("\n",
                "PROGRAM main",
                "VAR_INPUT x : INT; END_VAR",
                "VAR y : INT; arr : ARRAY[0..3] OF INT; END_VAR",
                "  y := x / 0;",
                "  IF FALSE THEN",
                "    y := 1;",
                "  END_IF;",
                "  arr[5] := 1;",
                "END_PROGRAM", ""));
        String out = MainRun.run("sa", "main", "--", file);
        assertTrue(out.contains("Static Analysis Results:"), out);
        // Columns 8 to 13 cover the five characters "x / 0" of "  y := x / 0;".
        assertTrue(out.contains("Line 4, Col 8-13: Possible division by zero"), out);
        // The four-space indent of the echoed line plus seven columns gives 11 spaces, then five
        // carets for the five characters.
        assertTrue(out.contains("           ^^^^^\n"), out);
        assertTrue(out.contains("always evaluated to FALSE"), out);
        // The assignment inside IF FALSE spans columns 5 to 11, "y := 1" without the semicolon.
        assertTrue(out.contains("Line 6, Col 5-11: Unreachable Code"), out);
        // Index 5 lies outside 0..3.
        assertTrue(out.contains("out bounds of ARRAY [0..3] OF INT"), out);
    }

    @Test
    void undeclaredArrayIndexedByVariableHasUnknownRange() throws Exception {
        // arr is never declared. Columns 12 to 13 are the index i.
        Path file = MainRun.source("u.st", "PROGRAM main\nVAR_INPUT i : INT; END_VAR\nVAR y : INT; END_VAR\n  y := arr[i];\nEND_PROGRAM\n");
        String out = MainRun.run("sa", "main", "--", file);
        assertTrue(out.contains("Line 4, Col 12-13: Unknown array range for type"), out);
    }

    @Test
    void caretSitsUnderTheReportedColumns() throws Exception {
        Path file = MainRun.source("c.st", "PROGRAM main\nVAR_INPUT x : INT; END_VAR\nVAR c : INT; y : INT; END_VAR\n"
                + "  c := 0;\n  y := x / c;\nEND_PROGRAM\n");
        String out = MainRun.run("sa", "main", "--", file);
        assertTrue(out.contains("Line 3, Col 5-6: Variable main.c has the constant value 0"), out);
        // one caret under the one-character name in column 5
        assertTrue(out.contains("\n    VAR c : INT; y : INT; END_VAR\n        ^\n"), out);
    }

    @Test
    void cleanProgramHasNoProblems() throws Exception {
        // y := NOT x depends on the input alone, so nothing is reported.
        Path file = MainRun.source("b.st", "PROGRAM main\nVAR_INPUT x : BOOL; END_VAR\nVAR y : BOOL; END_VAR\n  y := NOT x;\nEND_PROGRAM\n");
        assertTrue(MainRun.run("sa", "main", "--", file).contains("No Problems found!"));
    }

    @Test
    void programInstanceInsideCalledFunctionBlock() throws Exception {
        // a.Done turns TRUE after the first cycle: the path that skips a() is reached only while narrowing.
        Path file = MainRun.source("c.st", String.join("\n",
                "PROGRAM main",
                "VAR_INPUT x : INT; END_VAR",
                "VAR_OUTPUT y : INT; END_VAR",
                "y := x;",
                "END_PROGRAM",
                "FUNCTION_BLOCK t1",
                "VAR_OUTPUT Done : BOOL := FALSE; END_VAR",
                "VAR m : main; st : INT := 0; END_VAR",
                "CASE st OF",
                "0: m.x := 5; st := st + 1;",
                "1: Done := TRUE;",
                "END_CASE;",
                "END_FUNCTION_BLOCK",
                "FUNCTION_BLOCK top",
                "VAR a : t1; END_VAR",
                "  IF NOT a.Done THEN a(); END_IF;",
                "END_FUNCTION_BLOCK", ""));
        String out = MainRun.run("sa", "top", "--", file);
        assertTrue(out.contains("Found Warnings:"), out);
        assertTrue(out.contains("Line 4, Col 1-7: Unreachable Code"), out);
    }

    @Test
    void structReadThroughReferenceWithTwoTargetsJoinsBoth() throws Exception {
        // t.a may be 1 or 2, depending on which target p refers to. Only if both are joined is t.a
        // = 2 neither always TRUE nor always FALSE.
        Path file = MainRun.source("r.st", "TYPE S : STRUCT a : INT; END_STRUCT END_TYPE\nPROGRAM main\nVAR_INPUT c : BOOL; END_VAR\n"
                + "VAR s1 : S; s2 : S; t : S; p : REF_TO S; y : INT; END_VAR\n  s1.a := 1; s2.a := 2;\n"
                + "  IF c THEN p := REF(s1); ELSE p := REF(s2); END_IF;\n  t := p^;\n  IF t.a = 2 THEN y := 1; END_IF;\nEND_PROGRAM\n");
        String out = MainRun.run("sa", "main", "--", file);
        assertTrue(out.contains("No Problems found!"), out);
    }

    @Test
    void xorOfMaskedInputsCanBeZero() throws Exception {
        // Both masked values lie in 0..15. Equal low nibbles, such as x = 16#13 and z = 16#23, XOR
        // to 0, so y = 0 can hold.
        Path file = MainRun.source("x.st", "PROGRAM main\nVAR_INPUT x : BYTE; z : BYTE; END_VAR\nVAR y : BYTE; w : INT; END_VAR\n"
                + "  y := (x AND 16#0F) XOR (z AND 16#0F);\n  IF y = 0 THEN w := 1; END_IF;\nEND_PROGRAM\n");
        String out = MainRun.run("sa", "main", "--", file);
        assertTrue(out.contains("No Problems found!"), out);
    }

    @Test
    void powerOfVariableIsReal() throws Exception {
        // a non-constant ** calls EXPT, whose result is REAL
        Path file = MainRun.source("w.st", "FUNCTION EXPT : REAL\nVAR_INPUT a : REAL; b : REAL; END_VAR\n  EXPT := a;\nEND_FUNCTION\n"
                + "PROGRAM main\nVAR_INPUT x : INT; END_VAR\nVAR r : REAL; END_VAR\n  r := x ** 2;\nEND_PROGRAM\n");
        String out = MainRun.run("sa", "main", "--", file);
        assertTrue(out.contains("Static Analysis Results:"), out);
        assertFalse(out.contains("requires an explicit cast"), out);
    }

    @Test
    void constantLeftOperandGivesWayToWholeAnd() throws Exception {
        // FALSE stands in columns 6 to 11 and TRUE in columns 23 to 27. Only the inner TRUE is
        // expected to be reported as a partial expression.
        Path file = MainRun.source("p.st", "PROGRAM main\nVAR_INPUT x : BOOL; END_VAR\nVAR y : INT; END_VAR\n"
                + "  IF FALSE AND (x AND TRUE) THEN y := 1; END_IF;\nEND_PROGRAM\n");
        String out = MainRun.run("sa", "main", "--", file);
        assertFalse(out.contains("Col 6-11: Partial expression FALSE"), out);
        assertTrue(out.contains("Col 23-27: Partial expression TRUE"), out);
    }
}
