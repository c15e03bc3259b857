/*
 * Rewrites the remaining past operators into since, not, or and true. It relies on TT S x holding
 * exactly when x has held at some step up to now. It runs after Normalize, whose weak-since output
 * it consumes, and leaves a tree that AstToSubFormula can translate.
 */
package arcade.parser.ptltl;

import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.node.AAlwaysFormula;
import arcade.parser.ptltl.node.AEventuallyFormula;
import arcade.parser.ptltl.node.ANotFormula;
import arcade.parser.ptltl.node.AOrFormula;
import arcade.parser.ptltl.node.ASinceFormula;
import arcade.parser.ptltl.node.ATrueFormula;
import arcade.parser.ptltl.node.AWeakSinceFormula;
import arcade.parser.ptltl.node.PFormula;

public class Normalize2 extends DepthFirstAdapter {

    @Override
    public void outAAlwaysFormula(AAlwaysFormula node) {
        // Becomes !(TT S !psi), which is true only if psi has never been false so far.
        PFormula psi = node.getRight();
        node.replaceBy(
                new ANotFormula(
                    new ASinceFormula(
                            new ATrueFormula(),
                            new ANotFormula((PFormula)psi.clone()))));
    }

    @Override
    public void outAEventuallyFormula(AEventuallyFormula node) {
        // Becomes TT S psi, which is true once psi has held at any step so far.
        PFormula psi = node.getRight();
        node.replaceBy(
                new ASinceFormula(
                        new ATrueFormula(),
                        (PFormula)psi.clone()));
    }

    @Override
    public void outAWeakSinceFormula(AWeakSinceFormula node) {
        // phi WS psi becomes !(TT S !phi) | (phi S psi): phi has held at every step, or the strong
        // since holds.
        PFormula phi = node.getLeft();
        PFormula psi = node.getRight();
        node.replaceBy(
                new AOrFormula(
                        new ANotFormula(
                                new ASinceFormula(
                                        new ATrueFormula(),
                                        new ANotFormula(
                                                (PFormula)phi.clone()))),
                        new ASinceFormula(
                                (PFormula)phi.clone(),
                                (PFormula)psi.clone())));
    }
}
