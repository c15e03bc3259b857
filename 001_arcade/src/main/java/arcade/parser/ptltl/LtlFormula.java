/*
 * Parses a past-time LTL formula string and rewrites its syntax tree with the normalization
 * passes. Once resolveAddrAndCreateTree is given the hardware, it flattens the tree into indexed
 * subformulae and an array of atomics for the other getters. The subformula list is set only by
 * that call, so getTree, getLTLTreeRootNodeId and getNumberOfFormulaElements need it first.
 * gatherIdentifierNames works directly on the normalized tree.
 */
package arcade.parser.ptltl;

import arcade.errors.ParserError;
import arcade.exceptions.ParserException;
import arcade.modelchecker.Formula;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.FormulaTreeNode;
import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.lexer.Lexer;
import arcade.parser.ptltl.lexer.LexerException;
import arcade.parser.ptltl.node.AIdentifierExpression;
import arcade.parser.ptltl.node.Start;
import arcade.parser.ptltl.parser.Parser;
import arcade.simulator.Hardware;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class LtlFormula extends Formula {
    Vector<LtlSubFormula> subFormulae;
    Start ast;
    Atomic[] atomics;

    public LtlFormula(String formula) throws ParserException {
        Parser parser = new Parser(new Lexer(new PushbackReader(new StringReader(formula), 1024)));

        try {
            ast = parser.parse();
            // Order matters: Normalize emits weak-since nodes that only Normalize2 removes,
            // Normalize3 leaves not, or and inequivalence for AstToSubFormula, and SimplifyNots
            // runs last so it also sees negations the rewrites introduced.
            ast.apply(new Normalize());
            ast.apply(new Normalize2());
            ast.apply(new Normalize3());
            ast.apply(new Normalize4());
            ast.apply(new SimplifyNots());
        } catch (arcade.parser.ptltl.parser.ParserException e)  {
            e.printStackTrace();
            throw new ParserException(e.getMessage());
        }   catch (LexerException e) {
            e.printStackTrace();                 
            throw new ParserException(e.getMessage());
        } catch (IOException e) {
            throw new ParserException(e.getMessage());
        }
    }

    @Override
    public void resolveAddrAndCreateTree(Hardware hardware) throws ParserException {
        AstToSubFormula astToSubFormula = new AstToSubFormula(hardware.getAtomicFactory());
        try {
            ast.apply(astToSubFormula);
        } catch (ParserError e) {
            throw new ParserException(e.getMessage());
        }
        // Copies the atomics into an array in creation order, so atomics[k] is the k-th comparison
        // closed in post-order.
        atomics = new Atomic[astToSubFormula.getAtomics().size()];
        int i = 0;
        for(Atomic atomic: astToSubFormula.getAtomics())
            atomics[i++] = atomic;
        subFormulae = astToSubFormula.getSubFormulae();
    }

    public int getLTLTreeRootNodeId() {
        // The root is the last node finished in post-order, so it sits at the end of the list.
        return subFormulae.size()-1;
    }

    public Vector<LtlSubFormula> getSubFormulae() {
        return subFormulae;
    }

    @Override
    public FormulaTreeNode getTree() {
        return getTree(getLTLTreeRootNodeId());
    }

    protected FormulaTreeNode getTree(int id) {
        // Recursion runs through LtlSubFormula.getTree, which calls back here for each operand id.
        return subFormulae.get(id).getTree(id, this);
    }

    @Override
    public void gatherIdentifierNames(List<String> names) {
        ast.apply(new GatherIdentifierNames(names));
    }

    @Override
    public Atomic[] getAtomics() {
        return atomics;    
    }

    @Override
    public int getNumberOfFormulaElements() {
        return subFormulae.size();
    }

    private static class GatherIdentifierNames extends DepthFirstAdapter {
        List<String> names;
        Set<String> set;

        public GatherIdentifierNames(List<String> names) {
            this.names = names;
            this.set = new HashSet<String>();
        }

        @Override
        public void caseAIdentifierExpression(AIdentifierExpression node) {
            String name = node.getIdentifier().getText();
            if(!set.contains(name)) {
                names.add(name);
                set.add(name);
            }
        }
    }
}
