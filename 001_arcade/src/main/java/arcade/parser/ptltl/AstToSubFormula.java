/*
 * Walks a normalized past-time LTL syntax tree in post-order and flattens it into a list of
 * subformulae that refer to their operands by index. It also collects one atomic for every
 * comparison it closes. Each out handler fires after its children, so it pops their ids from
 * idStack, appends a new LtlSubFormula and pushes that node's id. Arithmetic nodes work the same
 * way on the separate expressions stack, and a comparison turns the top two expressions into an
 * atomic. For TT S (x > 0) the list becomes Const, Atomic, Since with ids 0, 1 and 2. The lists
 * are never cleared, so applying one instance to a second tree appends to them.
 */
package arcade.parser.ptltl;

import arcade.errors.ParserError;
import arcade.exceptions.ExpressionResolverException;
import arcade.modelchecker.atomics.AbstractAtomicFactory;
import arcade.modelchecker.atomics.ArithmeticLogicExpression;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.Labels.NodeType;
import arcade.parser.ptltl.analysis.DepthFirstAdapter;
import arcade.parser.ptltl.node.AAddExpression;
import arcade.parser.ptltl.node.AAndFormula;
import arcade.parser.ptltl.node.ADivExpression;
import arcade.parser.ptltl.node.AEqComparison;
import arcade.parser.ptltl.node.AFalseFormula;
import arcade.parser.ptltl.node.AGeqComparison;
import arcade.parser.ptltl.node.AGtComparison;
import arcade.parser.ptltl.node.AIdentifierExpression;
import arcade.parser.ptltl.node.AIntegerExpression;
import arcade.parser.ptltl.node.ALeqComparison;
import arcade.parser.ptltl.node.ALtComparison;
import arcade.parser.ptltl.node.AModExpression;
import arcade.parser.ptltl.node.AMulExpression;
import arcade.parser.ptltl.node.ANegExpression;
import arcade.parser.ptltl.node.ANeqComparison;
import arcade.parser.ptltl.node.ANeqvFormula;
import arcade.parser.ptltl.node.ANotFormula;
import arcade.parser.ptltl.node.AOrFormula;
import arcade.parser.ptltl.node.APreviouslyFormula;
import arcade.parser.ptltl.node.ASinceFormula;
import arcade.parser.ptltl.node.ASubExpression;
import arcade.parser.ptltl.node.ATrueFormula;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.util.StringUtil;

import java.util.Stack;
import java.util.Vector;

import static arcade.parser.ctl.parsetree.Labels.NodeType.*;

public class AstToSubFormula extends DepthFirstAdapter {
    /**
     * Every subformula built so far, in creation order; a subformula's id is its index here, and
     * because children finish before parents, each child has a lower id than its parent and the
     * root is last.
     */
    Vector<LtlSubFormula> subFormulae = new Vector<LtlSubFormula>();
    /**
     * Ids of finished subtrees not yet taken by a parent; an out handler pops its operands and
     * pushes the id of the node it creates.
     */
    Stack<Integer> idStack = new Stack<Integer>();
    /**
     * Arithmetic operands waiting for the enclosing operator or comparison; kept apart from
     * idStack because expressions never become subformulae of their own.
     */
    Stack<ArithmeticLogicExpression> expressions = new Stack<ArithmeticLogicExpression>();
    AbstractAtomicFactory atomicFactory;
    /**
     * Atomics in the order their comparisons were closed, each created with the id of the Atomic
     * subformula that stands for it.
     */
    Vector<Atomic> atomics = new Vector<Atomic>();

    public AstToSubFormula(AbstractAtomicFactory atomicFactory) {
        this.atomicFactory = atomicFactory;
    }

    public Vector<LtlSubFormula> getSubFormulae() {
        return subFormulae;
    }

    public Vector<Atomic> getAtomics() {
        return atomics;
    }

    /**
     * The id is read before the add, so it equals the index f gets in subFormulae.
     */
    private void pushNode(LtlSubFormula f) {
        idStack.push(getCurrentSubformulaId());
        subFormulae.add(f);
    }

    private int popNode() {
        return idStack.pop();
    }

    private void pushExpression(ArithmeticLogicExpression e) {
        expressions.push(e);
    }

    private ArithmeticLogicExpression popExpression() {
        return expressions.pop();
    }

    private int getCurrentSubformulaId() {
        //the id of the next subformula is its index in the list of subformulae
        return subFormulae.size();
    }

    @Override
    public void outATrueFormula(ATrueFormula node) {
        pushNode(new LtlSubFormula.Const(true));
    }

    @Override
    public void outAFalseFormula(AFalseFormula node) {
        pushNode(new LtlSubFormula.Const(false));
    }

    @Override
    public void outANotFormula(ANotFormula node) {
        int right = popNode();
        pushNode(new LtlSubFormula.Op1(AbstractOperation.OP1.LNOT, right));
    }

    @Override
    public void outANeqvFormula(ANeqvFormula node) {
        // Operands come off in reverse: the right subtree was closed last, so its id is on top.
        int right = popNode();
        int left = popNode();
        pushNode(new LtlSubFormula.Op2(left,AbstractOperation.OP2.XOR,right));
    }

    @Override
    public void outAOrFormula(AOrFormula node) {
        int right = popNode();
        int left = popNode();
        pushNode(new LtlSubFormula.Op2(left, AbstractOperation.OP2.OR, right));
    }

    @Override
    public void outAAndFormula(AAndFormula node) {
        int right = popNode();
        int left = popNode();
        pushNode(new LtlSubFormula.Op2(left, AbstractOperation.OP2.AND, right));
    }

    @Override
    public void outAPreviouslyFormula(APreviouslyFormula node) {
        int right = popNode();
        pushNode(new LtlSubFormula.Previously(right));
    }

    @Override
    public void outASinceFormula(ASinceFormula node) {
        // getCurrentSubformulaId() is evaluated before pushNode adds this node, so it is the Since
        // node's own id, which its eval uses to read its value at the previous step.
        int right = popNode();
        int left = popNode();
        pushNode(new LtlSubFormula.Since(left, getCurrentSubformulaId(), right));
    }

    /**
     * For x > 0, x and then 0 are on the expression stack; right pops 0 and left pops x, the next
     * free id (say 3) is taken, the factory's atomic is registered under 3, and an Atomic
     * subformula labelled "x GREATER 0" lands at index 3.
     */
    private void createAtomic(NodeType type) {
        ArithmeticLogicExpression right = popExpression();
        ArithmeticLogicExpression left = popExpression();
        int id = getCurrentSubformulaId();
        atomics.add(atomicFactory.createAtomicExpression(type,id,left,right));
        pushNode(new LtlSubFormula.Atomic(id, left+" "+type+" "+right));
    }

    @Override
    public void outAEqComparison(AEqComparison node) {
        createAtomic(EQUALS);
    }

    @Override
    public void outANeqComparison(ANeqComparison node) {
        createAtomic(NEQUALS);
    }

    @Override
    public void outALeqComparison(ALeqComparison node) {
        createAtomic(LOE);
    }

    @Override
    public void outALtComparison(ALtComparison node) {
        createAtomic(LESS);
    }

    @Override
    public void outAGeqComparison(AGeqComparison node) {
        createAtomic(GOE);
    }

    @Override
    public void outAGtComparison(AGtComparison node) {
        createAtomic(GREATER);
    }

    /**
     * Folds the two topmost expressions into one for the operator, popping right before left as
     * createAtomic does.
     */
    private void createExpression(NodeType type) {
        ArithmeticLogicExpression right = popExpression();
        ArithmeticLogicExpression left = popExpression();
        pushExpression(atomicFactory.createArithmeticLogicExpression(type, left, right));    
    }

    @Override
    public void outAAddExpression(AAddExpression node) {
        createExpression(ADD);
    }

    @Override
    public void outASubExpression(ASubExpression node) {
        createExpression(SUBTRACT);    
    }

    @Override
    public void outAMulExpression(AMulExpression node) {
        createExpression(MULTIPLY);    
    }

    @Override
    public void outADivExpression(ADivExpression node) {
        createExpression(DIVIDE);    
    }

    @Override
    public void outAModExpression(AModExpression node) {
        assert(false): "modulo not supported by backend";
    }

    @Override
    public void outANegExpression(ANegExpression node) {
        // Unary minus is built as 0 - e, so -x becomes SUBTRACT over the constant 0 and x.
        ArithmeticLogicExpression left = atomicFactory.createConstant(0);
        ArithmeticLogicExpression right = popExpression();
        pushExpression(atomicFactory.createArithmeticLogicExpression(SUBTRACT, left, right));    
    }

    @Override
    public void outAIdentifierExpression(AIdentifierExpression node) {
        // This handler declares no checked exceptions, so a failure to resolve the identifier is
        // rethrown as ParserError, which LtlFormula turns back into a ParserException.
        try {
            pushExpression(atomicFactory.createArithmeticLogicExpression(node.getIdentifier().getText(),-1));
        } catch (ExpressionResolverException e) {
           throw new ParserError(e.getMessage());
        }
    }

    @Override
    public void outAIntegerExpression(AIntegerExpression node) {
       pushExpression(atomicFactory.createConstant(StringUtil.evaluateIntegerLiteral(node.getInteger().getText())));
    }
}
