/*
 * Turns every atomic that is a bare expression into a comparison with zero, so each atomic
 * AstToSubFormula sees is a comparison.
 */
package arcade.parser.ptltl;

import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.node.AComparisonAtomic;
import arcade.parser.ptltl.node.AExpressionAtomic;
import arcade.parser.ptltl.node.AIntegerExpression;
import arcade.parser.ptltl.node.ANeqComparison;
import arcade.parser.ptltl.node.PExpression;
import arcade.parser.ptltl.node.TInteger;

public class Normalize4 extends DepthFirstAdapter {
    
    @Override
    public void caseAComparisonAtomic(AComparisonAtomic node) {
        //comparisons are already normalized, don't descend into them
    }

    @Override
    public void caseAExpressionAtomic(AExpressionAtomic node) {
        // The case override means the old expression is not visited; its clone goes under != with
        // the literal 0, which AstToSubFormula later makes an NEQUALS atomic.
        PExpression old = (PExpression)node.getExpression().clone();
        //[[e]] = [[e != 0]]
        node.replaceBy(new AComparisonAtomic(new ANeqComparison(old, new AIntegerExpression(new TInteger("0")))));
    }
}
