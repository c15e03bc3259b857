/*
 * Checks the past-time LTL parser: parsing must rewrite every derived operator away, leaving trees
 * built on Since and the previous-state operator. It also checks that ParsePtLtl prints one tree
 * per normalisation step, and that malformed text raises ParserException. dump prints a formula's
 * syntax tree through TreeDumper into a string, and the DERIVED pattern is matched against that
 * string.
 */
package arcade.parser.ptltl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.commandline.MainRun;
import arcade.exceptions.ParserException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class LtlFormulaTest {

    /** Node kinds that the normalisation passes must have rewritten away. */
    private static final String DERIVED = "(?s).*A(Always|Eventually|Start|End|Interval|WeakInterval|WeakSince|Impl|Eqv)Formula.*";

    private static String dump(LtlFormula formula) {
        StringWriter out = new StringWriter();
        // This walks the parsed tree held in the formula's ast field with a TreeDumper that writes
        // to the StringWriter.
        formula.ast.apply(new TreeDumper(new PrintWriter(out)));
        return out.toString();
    }

    @Test
    void parsePtLtlPrintsEachNormalisationStep() throws Exception {
        String out = MainRun.runClass(ParsePtLtl.class.getName());
        // The split is made at lines that are exactly "Start". The text before the first such line
        // is element 0, so six pieces mean five dumps, with trees[1] the first and trees[5] the
        // last.
        String[] trees = out.split("(?m)^Start$");
        assertEquals(6, trees.length, out);
        // The first dump is taken before rewriting, so the weak interval and weak since nodes are
        // still present.
        assertTrue(trees[1].contains("AWeakIntervalFormula") && trees[1].contains("AWeakSinceFormula"), out);
        assertTrue(!trees[5].matches(DERIVED) && trees[5].contains("ASinceFormula"), out);
    }

    @Test
    void everyOperatorIsNormalisedToSinceAndPrevious() throws Exception {
        // Together these cover each node kind named in DERIVED, plus constants and arithmetic
        // inside atomic comparisons.
        String[] formulas = {"H a", "O b", "[*]a", "[#]a", "[a,b]", "[a,b)", "a WS b", "a W b", "a -> Y b",
            "a <-> TT", "a ^ FF", "a S b & !c", "[[x + 2 * y >= 3]] | [[z != -1]]"};
        for (String text : formulas) {
            String tree = dump(new LtlFormula(text));
            assertTrue(!tree.matches(DERIVED), text + "\n" + tree);
        }
        String atomic = dump(new LtlFormula("[[x + 2 * y >= 3]]"));
        assertTrue(atomic.contains("AGeqComparison") && atomic.contains("AMulExpression"), atomic);
        // a bare variable becomes a comparison
        assertTrue(dump(new LtlFormula("a")).contains("Comparison"));
    }

    @Test
    void malformedFormulaIsAParserException() {
        // A dangling operator and an unknown symbol must both fail in the parser, not later.
        assertThrows(ParserException.class, () -> new LtlFormula("a & "));
        assertThrows(ParserException.class, () -> new LtlFormula("a # b"));
    }
}
