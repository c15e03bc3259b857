/*
 * Expands the interval-style operators of the parsed tree in place, so later passes only see not,
 * and, previously, since and weak since. Handlers run on leaving a node, after its operands have
 * been rewritten, so nested operators expand from the inside out. It must run before Normalize2,
 * which removes the weak-since nodes emitted here.
 */
package arcade.parser.ptltl;

import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.node.AAndFormula;
import arcade.parser.ptltl.node.AEndFormula;
import arcade.parser.ptltl.node.AIntervalFormula;
import arcade.parser.ptltl.node.ANotFormula;
import arcade.parser.ptltl.node.APreviouslyFormula;
import arcade.parser.ptltl.node.ASinceFormula;
import arcade.parser.ptltl.node.AStartFormula;
import arcade.parser.ptltl.node.AWeakIntervalFormula;
import arcade.parser.ptltl.node.AWeakSinceFormula;
import arcade.parser.ptltl.node.PFormula;

/**
 * This class rewrites start, end and interval formulas into boolean
 * combinations of previously, since and weak since.
 */
public class Normalize extends DepthFirstAdapter {

    @Override
    public void outAStartFormula(AStartFormula node) {
        // Each operand is cloned because it appears twice in the replacement; with psi false at
        // step 4 and true at step 5, the result is true at step 5 and false at later steps while
        // psi stays true.
        PFormula psi = node.getRight();
        //[*]psi = psi & Y!psi
        node.replaceBy(new AAndFormula(
                    (PFormula)psi.clone(),
                    new APreviouslyFormula(
                        new ANotFormula(
                            (PFormula)psi.clone()))));
        
    }

    @Override
    public void outAEndFormula(AEndFormula node) {
        // True at a step where psi is false after having been true at the step before.
        PFormula psi = node.getRight();
        //[#]psi = !psi & Y psi
        node.replaceBy(new AAndFormula(
                    new ANotFormula((PFormula)psi.clone()),
                    new APreviouslyFormula((PFormula)psi.clone())));
    }

    @Override
    public void outAIntervalFormula(AIntervalFormula node) {
        // The since part holds when phi held at some step up to now and psi was false at every
        // step after that one until the previous step; the outer !psi extends this to the current
        // step.
        PFormula phi = node.getLeft();
        PFormula psi = node.getRight();
        //[phi,psi] = !psi & ((Y !psi) S phi)
        node.replaceBy(
                new AAndFormula(
                        new ANotFormula((PFormula)psi.clone()),
                        new ASinceFormula(
                                new APreviouslyFormula(new ANotFormula((PFormula)psi.clone())),
                                (PFormula)phi.clone())));
    }

    @Override
    public void outAWeakIntervalFormula(AWeakIntervalFormula node) {
        // Differs from the interval only in using weak since, whose meaning Normalize2 fixes.
        PFormula phi = node.getLeft();
        PFormula psi = node.getRight();
        //[phi,psi) = !psi & ((Y !psi) WS phi)
        node.replaceBy(
                new AAndFormula(
                        new ANotFormula((PFormula)psi.clone()),
                        new AWeakSinceFormula(
                                new APreviouslyFormula(new ANotFormula((PFormula)psi.clone())),
                                (PFormula)phi.clone())));
    }
}
