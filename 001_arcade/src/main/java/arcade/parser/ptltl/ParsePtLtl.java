/*
 * Parses a fixed sample formula and applies TreeDumper, writing to standard output, before the
 * first normalization pass and after each one. This shows how each pass reshapes the tree.
 */
package arcade.parser.ptltl;

import arcade.parser.ptltl.lexer.Lexer;
import arcade.parser.ptltl.lexer.LexerException;
import arcade.parser.ptltl.node.Start;
import arcade.parser.ptltl.parser.Parser;
import arcade.parser.ptltl.parser.ParserException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.io.StringReader;

public class ParsePtLtl {
    public static void main(String[] args) {
        // Sample input; replace it to inspect another formula.
        String formula = "[!a,!b) | !a W !b";
        Parser parser = new Parser(new Lexer(new PushbackReader(new StringReader(formula), 1024)));
        
        try {
            Start start = parser.parse();
            start.apply(new TreeDumper(new PrintWriter(System.out)));
            // Unlike the LtlFormula constructor, Normalize4 is not applied, so bare-expression
            // atomics are dumped unchanged.
            start.apply(new Normalize());
            start.apply(new TreeDumper(new PrintWriter(System.out)));
            start.apply(new Normalize2());
            start.apply(new TreeDumper(new PrintWriter(System.out)));
            start.apply(new Normalize3());
            start.apply(new TreeDumper(new PrintWriter(System.out)));
            start.apply(new SimplifyNots());
            start.apply(new TreeDumper(new PrintWriter(System.out)));
        } catch (ParserException e) {
            e.printStackTrace();
        } catch (LexerException e) {
            e.printStackTrace();                 
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
