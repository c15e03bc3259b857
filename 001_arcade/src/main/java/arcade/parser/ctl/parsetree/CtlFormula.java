/*
 * Turns a CTL parse tree into a checkable formula: the tree is simplified, classified as ACTL,
 * ECTL, both or neither, rewritten to invariant form when possible, then numbered and converted
 * into an immutable CtlSubformula tree with its array of atomics. That resolved tree drives the Z3
 * encoding, the PLC operand and the FormulaTreeNode view. resolveAddrAndCreateTree must therefore
 * run before getTree, toOperand, encodeInZ3, getAtomics or verifyCTLTree, because ctlTree and
 * atomics stay null until then. Rewrites of the parse tree reach the root through setChild with
 * the LEFT position.
 */
package arcade.parser.ctl.parsetree;

import arcade.core.Constants;
import arcade.core.MessageService;
import arcade.errors.ShouldNotBeReachableError;
import arcade.exceptions.ExpressionResolverException;
import arcade.exceptions.ParserException;
import arcade.modelchecker.Formula;
import arcade.modelchecker.atomics.AbstractAtomicFactory;
import arcade.modelchecker.atomics.Atomic;
import arcade.modelchecker.atomics.AtomicFactory;
import arcade.simulator.Hardware;
import arcade.simulator.plc.PlcOperand;
import arcade.util.SMTRepresentable;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.List;

public class CtlFormula extends Formula implements SimpleNode, SMTRepresentable<BoolExpr> {

  /**
   * Indexed by CtlSubformula.atomicID; it is sized from the parse tree's atomic count and filled
   * while the CtlSubformula tree is built.
   */
  private Atomic[] atomics;

  /**
   * Array of immutable objects for all nodes in the formula.
   */
  private CtlSubformula[] formulaElements;

  /**
   * Root of the resolved tree; null until resolveAddrAndCreateTree has run.
   */
  private CtlSubformula ctlTree;

  /**
   * Indicates whether {@link #createFormulaElementIds(ParseTreeNode)} has been called and set the
   * formulaElementID fields in the parseTree correctly.
   */
  private boolean isSet = false;

  private boolean isInvariant;
  /**
   * Only meaningful when isInvariant is true; isAGInvariant() throws otherwise.
   */
  private boolean isAGInvariant;
  /**
   * Starts as BOTH and is replaced by the result of checkCtlClass during resolution.
   */
  private Labels.CtlClass ctlClass;

  /**
   * Can be replaced during simplification, when a rewrite passes a new root to setChild.
   */
  private ParseTreeNode parseTree;

  public CtlFormula(ParseTreeNode parseTree) {
    this.isInvariant = false;
    this.isAGInvariant = false;
    this.ctlClass = Labels.CtlClass.BOTH;
    this.parseTree = parseTree;
  }

  public final String createCtlTreeDebugOutput() {
    if (ctlTree != null) {
      return ctlTree.createDebugOutput();
    }
    return null;
  }

  public PlcOperand toOperand() {
    assert ctlTree != null;
    return ctlTree.toOperand(atomics);
  }

  /**
   * Numbers the formula elements of the given parse tree, starting at 0.
   *
   * @return the last assigned formula element id
   */
  private final int createFormulaElementIds(ParseTreeNode pt) {
    this.isSet = true;
    return pt.createFormulaElementIds(0);
  }

  public final String createParseTreeDebugOutput() {
    String output = this.getName() + Constants.NEWLINE;
    output = output + this.parseTree.createDebugOutput(this.isSet, 1);
    return output;
  }

  public final void deleteUnnecessaryNotsInParseTree() throws ParserException {
    if (this.parseTree != null) {
      this.parseTree.deleteUnnecessaryNots(this, Labels.ChildPosition.LEFT);
    }
  }

  @Override
  public final Atomic[] getAtomics() {
    return atomics;
  }

  public final CtlSubformula getCTLTreeRootNode() {
    return this.ctlTree;
  }

  @Override
  public final FormulaTreeNode getTree() {
    return getFormulaTreeNode2Recursion(this.ctlTree);
  }

  public final CtlSubformula[] getFormulaElements() {
    return this.formulaElements;
  }

  /**
   * Atomic nodes become leaves labelled with their atomic's text. Every other node is labelled
   * with its type name and gets its non-null children, left first, so unary nodes end up with a
   * single child.
   */
  private final FormulaTreeNode getFormulaTreeNode2Recursion(CtlSubformula current) {
    FormulaTreeNode node;
    switch (current.type) {
      case ATOMIC:
        String label = atomics[current.atomicID].toString();
        node = new FormulaTreeNode(label, label, current.formulaElementID);
        break;
      default:
        node =
            new FormulaTreeNode(
                current.type.toString(),
                current.type.toString(),
                current.formulaElementID);
        if (current.leftChild != null) {
          node.addChild(getFormulaTreeNode2Recursion(current.leftChild));
        }
        if (current.rightChild != null) {
          node.addChild(getFormulaTreeNode2Recursion(current.rightChild));
        }
    }
    return node;
  }

  public final String getName() {
    return "Root Node";
  }

  @Override
  public final int getNumberOfFormulaElements() {
    // After resolution the count is the length of the element array; before that it is counted
    // from the parse tree.
    if (this.formulaElements != null) {
      return this.formulaElements.length;
    } else if (parseTree != null) {
      return this.parseTree.getNumberOfFormulaElements();
    }
    return 0;
  }

  public final ParseTreeNode getParseTree() {
    return this.parseTree;
  }

  @Override
  public void gatherIdentifierNames(List<String> names) {
    getParseTree().gatherIdentifierNames(names);
  }

  public final boolean isInvariant() {
    return isInvariant;
  }

  public final boolean isAGInvariant() {
    if (!isInvariant) throw new ShouldNotBeReachableError();
    return isAGInvariant;
  }

  public final Labels.CtlClass getCtlClass() {
    return ctlClass;
  }

  @Override
  public final void resolveAddrAndCreateTree(Hardware hardware)
      throws ParserException, ExpressionResolverException {

    // Fallback factory for when no hardware is given; with hardware, the hardware's own factory
    // replaces it.
    AbstractAtomicFactory atomicFactory = new AtomicFactory(null);

    // Simplifying first means the class check and the invariant rewrite both see the rewritten
    // tree.
    simplifyFormula();

    if (hardware != null) {
      atomicFactory = hardware.getAtomicFactory();
    }

    // Check if formula is in ECTL/ACTL or not.
    ctlClass = parseTree.checkCtlClass();
    // Try to transform the formula into invariant form; null if it is not an invariant.
    final ParseTreeNode tree = parseTree.toInvariant();
    // When an invariant form exists, the CTL tree is built from that form, while parseTree keeps
    // the simplified original.
    if (tree != null) {
      isInvariant = true;
      // AG-invariance is asked of the original parse tree, not of the rewritten invariant tree.
      isAGInvariant = parseTree.isAGInvariant();
      resolveAddrAndCreateCTLTree(tree, atomicFactory);
      MessageService.println("Checked formula is invariant.");
    } else {
      isInvariant = false;
      resolveAddrAndCreateCTLTree(parseTree, atomicFactory);
      MessageService.println("Checked formula is not invariant.");
    }
    if (ctlClass == Labels.CtlClass.NONE) {
      MessageService.println("Checked formula is neither in ACTL nor in ECTL.");
    } else if (ctlClass == Labels.CtlClass.BOTH) {
      MessageService.println("Checked formula is in both ACTL and ECTL.");
    } else {
      MessageService.println("Checked formula is in " + ctlClass.toString() + ".");
    }
  }

  private final void resolveAddrAndCreateCTLTree(
      ParseTreeNode pt, AbstractAtomicFactory atomicFactory)
      throws ParserException, ExpressionResolverException {
    final int lastID = createFormulaElementIds(pt);
    this.isSet = true;

    assert lastID >= 0;

    // Array of immutable objects for all nodes in the formula.
    this.formulaElements = new CtlSubformula[lastID + 1];
    this.atomics = new Atomic[pt.getNumberOfAtomics()];
    this.ctlTree = pt.buildCTLSubFormula(formulaElements, atomics, atomicFactory);
  }

  @Override
  public final void setChild(final ParseTreeNode ptn, final Labels.ChildPosition position)
      throws ParserException {
    // The formula root has only one child slot: LEFT swaps in the new parse tree root and RIGHT is
    // rejected.
    switch (position) {
      case LEFT:
        this.parseTree = ptn;
        break;
      case RIGHT:
        throw ParserException.createNoChildException(getName(), Labels.ChildPosition.RIGHT);
      default:
        break;
    }
  }

  public final void simplifyFormula() throws ParserException {
    // The essential formula set is applied before removing negations, so negations introduced by
    // that rewrite can still be removed.
    useEssentialFormulaSetInParseTree();
    deleteUnnecessaryNotsInParseTree();
  }

  private final void useEssentialFormulaSetInParseTree() throws ParserException {
    if (this.parseTree != null) {
      this.parseTree.useEssentialFormulaSet(this, Labels.ChildPosition.LEFT);
    }
  }

  public final void verifyCTLTree() throws ParserException {
    this.ctlTree.verify();
  }

  public final void verifyParseTree() throws ParserException {
    this.parseTree.verify();
  }

  @Override
  public BoolExpr encodeInZ3(Context context) {
    // Only quantifier-free trees encode; any temporal operator left after resolution makes
    // CtlSubformula throw IllegalArgumentException.
    return ctlTree.encodeInZ3(context);
  }
}
