package arcade.simulator.plc.errorlocalizationRef;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Helpful methods for working with Counterexamples
 *
 */
public class CounterExampleUtils
{
    /**
     * Returns a new List that represents the "set of elements in a OR b".
     * 
     * @param a The first list
     * @param b The second list
     * @return A list which contains all elements, that are contained in a or b.
     */
    public static List<CounterExampleState> makeUnion(Collection<CounterExampleState> a, Collection<CounterExampleState> b)
    {
        // A null input counts as empty, so either argument may be null.
        if (a == null)
            a = new ArrayList<CounterExampleState>();
            
        if (b == null)
            b = new ArrayList<CounterExampleState>();
    
        // Order is kept: elements of a come first, then new ones from b. Repeats inside one list
        // are also dropped. For example, a=[s1,s2,s1] and b=[s2,s3] give [s1,s2,s3]. contains
        // makes this quadratic in the result size.
        List<CounterExampleState> result = new Vector<CounterExampleState>(); 
        
        for (CounterExampleState s : a)
        {
            if (!result.contains(s))
                result.add(s);
        }
    
        for (CounterExampleState s : b)
        {
            if (!result.contains(s))
                result.add(s);    
        }
    
        return result;
    }

    /**
     * Merges the two ErrorLocResult objects.
     * 
     * @param res1 The first ErrorLocResult.
     * @param res2 The second ErrorLocResult.
     * @return The union of both ErrorLocResults.
     */
    public static ErrorLocResult combineResults(ErrorLocResult res1, ErrorLocResult res2)
    {
        // When one side is null, the other object itself is returned rather than a copy.
        if (res1 == null)
            return res2;
        
        if (res2 == null)
            return res1;
        
        // Only error states are merged. Correction, nearest neighbor, responsible variables and
        // the flags of both inputs are not carried over.
        ErrorLocResult res = new ErrorLocResult();
        
        res.setErrorStates(makeUnion(res1.getErrorStates(), res2.getErrorStates()));
        
        return res;
    }

    /**
     * Retrieves the (enclosing) predecessor of a state in a counterexample
     * @throws ErrorLocException if s is the initial state of the counterexample
     */
    public static CounterExampleState getPredecessor(CounterExampleStateSpace cess, CounterExampleState s) throws ErrorLocException {
        // Walks forward from the initial state along first successors only. Precondition: s lies
        // on that chain, otherwise the loop does not end.
        CounterExampleState pred = (CounterExampleState) cess.getInitialState();

        // The initial state has no predecessor on the chain.
        if (s.equals(pred)) {
            throw new ErrorLocException("Tried to find predecessor of initial state");
        }

        while (!cess.getState(pred.getSuccessors()[0]).equals(s)) {
            pred = (CounterExampleState) cess.getState(pred.getSuccessors()[0]);
        }
        
        return pred;
    }

    /**
     * Resolves the NOT and AND nodes of phi on state s, by setting their state labels to TRUE / FALSE / MAYBE.
     */
    public static void resolveProposition(CtlSubformula phi, State s) {

        // Only NOT and AND are computed here. Other node types, such as atomics, must already have
        // their status set on s.
        switch(phi.type) {
            case NOT:
                CtlSubformula child = phi.leftChild;
                // The child is resolved first because its status is read right after.
                resolveProposition(child, s);

                // Three-valued negation: TRUE and FALSE swap, and anything else stays MAYBE.
                switch (s.getFormulaStatus()[child.formulaElementID]) {
                    case TRUE:
                        s.setFormulaStatus(phi.formulaElementID, FormulaStatus.FALSE);break;
                    case FALSE:
                        s.setFormulaStatus(phi.formulaElementID, FormulaStatus.TRUE );break;
                    default:
                        s.setFormulaStatus(phi.formulaElementID, FormulaStatus.MAYBE);break;
                }
                break;

            case AND:

                // Both children are resolved before either status is read.
                resolveProposition(phi.leftChild, s);
                resolveProposition(phi.rightChild, s);

                // Three-valued conjunction. TRUE & TRUE gives TRUE, FALSE & MAYBE gives FALSE, and
                // TRUE & MAYBE gives MAYBE.
                if (
                        s.getFormulaStatus()[phi.leftChild.formulaElementID].isTrue() &&
                        s.getFormulaStatus()[phi.rightChild.formulaElementID].isTrue()) {
                    s.setFormulaStatus(phi.formulaElementID, FormulaStatus.TRUE);
                } else if (
                        s.getFormulaStatus()[phi.leftChild.formulaElementID].isFalse() ||
                        s.getFormulaStatus()[phi.rightChild.formulaElementID].isFalse()) {
                    s.setFormulaStatus (phi.formulaElementID, FormulaStatus.FALSE);
                } else {
                    s.setFormulaStatus(phi.formulaElementID, FormulaStatus.MAYBE);
                }
                break;

            default:
                break;
        }
    }


    /**
     * Makes a string representation of the formula f. f must not contain any quantifiers, just atomic
     */
    public static String makeStringRepresentation(CtlSubformula f, Atomic[] atomics) {
        assert(f.isQuantifierFreeSubtree);

        String res;

        // Each operator is fully parenthesised, so the output does not depend on precedence. For
        // example, NOT over AND gives "!((a) & (b))".
        switch(f.type) {
            case NOT:
                return "!(" + makeStringRepresentation(f.leftChild, atomics) + ")";

            case AND:
                return "(" + makeStringRepresentation(f.leftChild, atomics) + " & " + makeStringRepresentation(f.rightChild, atomics) + ")";
            case OR:
                return "(" + makeStringRepresentation(f.leftChild, atomics) + " | " + makeStringRepresentation(f.rightChild, atomics) + ")";

            case ATOMIC:
                Atomic atomic = atomics[f.atomicID];
                PlcOperand op = atomic.toOperand();

                if (op instanceof PlcOperand.Expression2) {
                    PlcOperand.Expression2 exp = (PlcOperand.Expression2) op;
                    // The right operand is printed as its long value. The left one is named
                    // relative to the main program instance ("main.cnt" as "cnt"), as formulas
                    // resolve names from there.
                    String left = exp.getLeftOperand().toString();
                    res = "(" +
                            left.substring(left.indexOf('.') + 1) +
                            exp.getOperator().toString() +
                            exp.getRightOperand().makeRValue().asLong() +
                            ")";
                    return res;
                }
                else {
                    assert(false) : "Because of a dirty hack, this is not usable right now";
                    return "";
                }

            default:
                return "";


        }
    }

    /**
     * Returns true iff res contains all elements from some y in x.
     * 
     * @param res A list of integers.
     * @param x A set of lists of integers.
     * @return true, iff res contains all elements of some y in x.
     */
    public static boolean existsSubset(List<Integer> res, List<List<Integer>> x)
    {
        // An empty x gives false. An empty y inside x always matches. containsAll ignores order
        // and multiplicity.
        for (List<Integer> y : x)
            if (res.containsAll(y))
                return true;
    
        return false;
    }

   /**
    * Return true iff there is some element in I, that contains all elements of res
    */
   public static boolean existsSuperset(List<Integer>res, List<List<Integer>> I)
   {
       for (List<Integer> i : I) {
           if (i.containsAll(res))
                return true;
       }

       return false;
   }

}
