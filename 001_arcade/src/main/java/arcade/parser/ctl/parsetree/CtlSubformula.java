package arcade.parser.ctl.parsetree;

import arcade.core.Constants;
import arcade.errors.ParserError;
import arcade.exceptions.ParserException;
import arcade.modelchecker.atomics.Atomic;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.util.SMTRepresentable;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

/**
 * Immutable node of the resolved formula. Children are fixed at construction, so a tree has to be
 * built bottom-up.
 */
public class CtlSubformula implements SMTRepresentable<BoolExpr> {

  /** The type of the node. */
  public final Labels.CTLNodeType type;
  /** Identifies this node within the formula. */
  public final int formulaElementID;
  /** -1 if not an atomic. */
  public final int atomicID;
  /** null if leaf. */
  public final CtlSubformula leftChild;

  /** null if leaf. */
  public final CtlSubformula rightChild;

  /** This field is set to <code>true</code> if the subtree is quantifier free, which it is iff:
   * <ul>
   *   <li>It is an atomic.</li>
   *   <li>It is a negation and its child is quantifier free.</li>
   *   <li>It is an and, an or, an implication or an equivalence and both of its children are
   *       quantifier free.</li>
   * </ul>
   */
  public final boolean isQuantifierFreeSubtree;

  /**
   * Used for non-atomic nodes. atomicID becomes -1.
   */
  public CtlSubformula(
      final Labels.CTLNodeType type,
      final int formulaElementID,
      final CtlSubformula leftChild,
      final CtlSubformula rightChild) {
    this(type, formulaElementID, -1, leftChild, rightChild);
  }

  /**
   * The constructor.
   *
   * @param type the type of the node.<br>
   * @param formulaElementID a number identifying this specific node
   * @param atomicID the index of this node's atomic in the atomics array
   * @param leftChild the left child node in the syntax tree
   * @param rightChild the right child node in the syntax tree
   */
  public CtlSubformula(
      final Labels.CTLNodeType type,
      final int formulaElementID,
      final int atomicID,
      final CtlSubformula leftChild,
      final CtlSubformula rightChild) {
    this.type = type;
    this.formulaElementID = formulaElementID;
    this.atomicID = atomicID;
    this.leftChild = leftChild;
    this.rightChild = rightChild;
    // Derived from the children's flags, so the children must already exist. NOT and binary nodes
    // need non-null children here or this throws.
    this.isQuantifierFreeSubtree = isQuantifierFreeSubtree(type, leftChild, rightChild);
  }

  public final String createDebugOutput() {
    return createDebugOutput(0);
  }

  public final String createDebugOutput(final int depth) {
    String output = "";
    for (int i = 0; i < depth; i++) output += "\t";
    // Each line reads "(id,atomicID)-TYPE", for example "(3,-1)-AND", indented one tab per depth.
    output += "(" + formulaElementID + "," + atomicID + ")-" + type + Constants.NEWLINE;
    switch (type) {
      case AU:
      case EU:
      case AW:
      case EW:
      case AR:
      case ER:
      case AND:
      case OR:
      case IMPL:
      case EQUIV:
        output +=
            leftChild.createDebugOutput(depth + 1)
                + rightChild.createDebugOutput(depth + 1);
        break;
      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        output += leftChild.createDebugOutput(depth + 1);
        break;
      case ATOMIC:
        // An atomic normally has no children, so its left child is printed only when present.
        if (leftChild != null) {
          output += leftChild.createDebugOutput(depth + 1);
        }
        break;
      default:
        break;
    }
    return output;
  }

  private static final boolean isQuantifierFreeSubtree(
      final Labels.CTLNodeType type,
      final CtlSubformula leftChild,
      final CtlSubformula rightChild) {
    switch (type) {
      case AU:
      case EU:
      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case AW:
      case EW:
      case AR:
      case ER:
        return false;
      case NOT:
        return leftChild.isQuantifierFreeSubtree;
      case AND:
      case OR:
      case IMPL:
      case EQUIV:
        // A binary connective is quantifier-free only if both subtrees are.
        if (leftChild.isQuantifierFreeSubtree && rightChild.isQuantifierFreeSubtree)
          return true;
        else return false;
      case ATOMIC:
        return true;
      default:
        // Reaching here means a node type this switch does not list, which raises an unchecked
        // error.
        throw new ParserError("Unknown CTLNodeType: " + type);
    }
  }

  public final void verify() throws ParserException {
    switch (type) {
      case AU:
      case EU:
      case AW:
      case EW:
      case AR:
      case ER:
      case AND:
      case OR:
      case IMPL:
      case EQUIV:
        // The right subtree is checked before the left. A missing child throws a ParserException
        // naming that position. Atomics need no children and pass.
        if (rightChild != null) {
          rightChild.verify();
        } else {
          throw ParserException.createNoChildException(
              type.toString(), Labels.ChildPosition.RIGHT);
        }
        // binary nodes fall through to check their left child as well
      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        if (leftChild != null) {
          leftChild.verify();
        } else {
          throw ParserException.createNoChildException(
              type.toString(), Labels.ChildPosition.LEFT);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public BoolExpr encodeInZ3(Context context) {
    switch (type) {
      case AU:
      case EU:
      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case AW:
      case EW:
      case AR:
      case ER:
        // Temporal operators have no propositional encoding, so only quantifier-free subtrees can
        // be encoded.
        throw new IllegalArgumentException("SMT encoding only works on invariants!");
      case NOT:
        return context.mkNot(leftChild.encodeInZ3(context));
      case AND:
        return context.mkAnd(
            leftChild.encodeInZ3(context), rightChild.encodeInZ3(context));
      case OR:
        return context.mkOr(leftChild.encodeInZ3(context), rightChild.encodeInZ3(context));
      case IMPL:
        return context.mkImplies(
            leftChild.encodeInZ3(context), rightChild.encodeInZ3(context));
      case EQUIV:
        return context.mkEq(leftChild.encodeInZ3(context), rightChild.encodeInZ3(context));
      case ATOMIC:
        // Each atomic becomes a Boolean constant named after its index, for example atomicID 2
        // gives "#P2". Equal atomicIDs therefore share one constant.
        return context.mkBoolConst("#P" + atomicID);
      default:
        throw new ParserError("Unknown CTLNodeType: " + type);
    }
  }

  public PlcOperand toOperand(Atomic[] atomics) {
    switch (type) {
      case AU:
      case EU:
      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case AW:
      case EW:
      case AR:
      case ER:
        // Temporal operators cannot become an operand either, so only quantifier-free subtrees
        // convert.
        throw new IllegalArgumentException("SMT encoding only works on invariants!");
      case NOT:
        return leftChild.toOperand(atomics).LNOT();
      case AND:
        return new PlcOperand.Expression2(
            leftChild.toOperand(atomics),
            AbstractOperation.OP2.AND,
            rightChild.toOperand(atomics));
      case OR:
        return new PlcOperand.Expression2(
            leftChild.toOperand(atomics),
            AbstractOperation.OP2.OR,
            rightChild.toOperand(atomics));
      case IMPL:
        // Implication is rewritten as (NOT left) OR right.
        return new PlcOperand.Expression2(
            leftChild.toOperand(atomics).LNOT(),
            AbstractOperation.OP2.OR,
            rightChild.toOperand(atomics));
      case EQUIV:
        // Equivalence is expressed as equality of the two operand values.
        return new PlcOperand.Expression2(
            leftChild.toOperand(atomics),
            AbstractOperation.OP2.EQ,
            rightChild.toOperand(atomics));
      case ATOMIC:
        // atomics must be the array this tree's atomicIDs index into.
        return atomics[atomicID].toOperand();
      default:
        throw new ParserError("Unknown CTLNodeType: " + type);
    }
  }
}
