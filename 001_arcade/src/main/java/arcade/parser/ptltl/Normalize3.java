/*
 * Removes implication and equivalence, leaving or, not and inequivalence, which AstToSubFormula
 * maps to OR, LNOT and XOR.
 */
package arcade.parser.ptltl;

import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.node.AEqvFormula;
import arcade.parser.ptltl.node.AImplFormula;
import arcade.parser.ptltl.node.ANeqvFormula;
import arcade.parser.ptltl.node.ANotFormula;
import arcade.parser.ptltl.node.AOrFormula;
import arcade.parser.ptltl.node.PFormula;

public class Normalize3 extends DepthFirstAdapter {
    
    @Override
    public void outAImplFormula(AImplFormula node) {
        // Handled on leaving, so phi and psi are already free of implication and equivalence when
        // they are cloned.
        PFormula phi = node.getLeft();
        PFormula psi = node.getRight();

        //phi -> psi = !phi | psi
        node.replaceBy(
                new AOrFormula(
                        new ANotFormula((PFormula)phi.clone()),
                        (PFormula)psi.clone()));
    }

    @Override
    public void outAEqvFormula(AEqvFormula node) {
        PFormula phi = node.getLeft();
        PFormula psi = node.getRight();
        //phi <-> psi = ! (phi != psi)
        node.replaceBy(
                new ANotFormula(
                        new ANeqvFormula(
                                (PFormula)phi.clone(),
                                (PFormula)psi.clone())));
    }

}
