package arcade.parser.ptltl;

import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.node.ANotFormula;
import arcade.parser.ptltl.node.Node;

/**
 * Removes pairs of negations, e.g. !!a becomes a. A single negation is kept, and its operand is
 * visited, so !(TT S !!a) becomes !(TT S a).
 */
public class SimplifyNots extends DepthFirstAdapter {

    @Override
    public void caseANotFormula(ANotFormula node) {
        Node phi = node.getRight();
        if(phi instanceof ANotFormula) {
            Node phi2 = ((ANotFormula)phi).getRight();
            // The inner part is simplified first, so !!!a ends as !a.
            phi2.apply(this);
            node.replaceBy((Node)((ANotFormula)phi).getRight().clone());
        } else {
            phi.apply(this);
        }
    }
}
