/*
 * Represents a parsed CTL formula as a binary tree whose nodes are temporal operators, boolean
 * connectives, comparisons, arithmetic operators, and leaves such as variables, constants,
 * addresses, bit ranges and array indices. verify checks that each node has the right number of
 * children. convertToScopeable, useEssentialFormulaSet and deleteUnnecessaryNots reshape the tree,
 * replacing nodes by calling setChild on the parent they are handed. To compile the tree,
 * createFormulaElementIds must number the formula nodes before buildCTLSubFormula fills arrays
 * sized by getNumberOfFormulaElements and getNumberOfAtomics, turning each comparison into an
 * Atomic through the factory and toArithmeticLogicExpression. checkCtlClass and toInvariant
 * inspect the tree and build new nodes rather than changing it.
 */
package arcade.parser.ctl.parsetree;

import arcade.core.Constants;
import arcade.exceptions.ExpressionResolverException;
import arcade.exceptions.ParserException;
import arcade.modelchecker.atomics.AbstractAtomicFactory;
import arcade.modelchecker.atomics.ArithmeticLogicExpression;
import arcade.modelchecker.atomics.Atomic;
import arcade.modelchecker.atomics.AtomicValue;

import java.util.List;

/**
 * Nodes are mutable and rewritten trees share subtrees with the old ones, so a node may be
 * reachable from more than one parent.
 */
public class ParseTreeNode implements SimpleNode {

  /**
   * Operator or leaf kind; it picks the branch taken in every recursive method.
   */
  private final Labels.NodeType type;

  /**
   * For operator nodes built by the three-argument constructor this is type.toString(). For leaves
   * it holds the raw token text: a variable name, a decimal constant, an address with leading '+'
   * signs, a bit range like "3..5" or an array index, which later steps parse with
   * Integer.valueOf.
   */
  private final String nodeTypeName;

  /**
   * Index into the formulaElements array; stays -1 until createFormulaElementIds runs, and
   * buildCTLSubFormula would then fail storing at index -1.
   */
  private int formulaElementId = -1;

  /**
   * Unary operators use only this child; a leaf may carry a bit operator or array index here.
   */
  private ParseTreeNode leftChild = null;

  /**
   * Used only by binary operators; null for unary operators and leaves.
   */
  private ParseTreeNode rightChild = null;

  /**
   * Leaf constructor: name is the token text kept in nodeTypeName.
   */
  public ParseTreeNode(final Labels.NodeType type, final String name) {
    this.type = type;
    this.nodeTypeName = name;
  }

  /**
   * Operator constructor; the node name is taken from the enum's string form, so no token text is
   * kept.
   */
  public ParseTreeNode(final Labels.NodeType type, final ParseTreeNode leftChild, final ParseTreeNode rightChild) {
    this(type, type.toString());
    this.leftChild = leftChild;
    this.rightChild = rightChild;
  }


  /**
   * Starts atomic numbering at 0 and returns only the tree, dropping the final count. Ids must
   * already be assigned by createFormulaElementIds, and both arrays must be large enough for
   * getNumberOfFormulaElements and getNumberOfAtomics entries.
   */
  CtlSubformula buildCTLSubFormula(final CtlSubformula[] formulaElements, final Atomic[] atomics, final AbstractAtomicFactory atomicFactory) throws ParserException, ExpressionResolverException {
    ParseTreeNode.Tuple tuple = buildCTLSubFormula(formulaElements, atomics, 0, atomicFactory);
    return tuple.tree;
  }

  /**
   * Builds the CtlSubformula tree bottom-up, writing each node into formulaElements at its id and
   * each atomic into atomics at the next free slot. The slot counter is threaded through the
   * returned Tuple because reassigning the Integer parameter does not reach the caller. Example:
   * AND(x=1, NOT TRUE) with ids 0 to 3 stores x=1 as atomic 0 and TRUE as atomic 1, and returns
   * count 2.
   */
  private ParseTreeNode.Tuple buildCTLSubFormula(final CtlSubformula[] formulaElements, final Atomic[] atomics, Integer atomicCount, final AbstractAtomicFactory atomicFactory) throws ParserException, ExpressionResolverException {
    CtlSubformula left = null;
    CtlSubformula right = null;
    ParseTreeNode.Tuple tuple = null;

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
      case NOT:
      case AND:
      case OR:
      case IMPL:
      case EQUIV:
        // The left subtree is built first, so its atomics get the lower slots; the right subtree
        // continues from the count it returns.
        if (leftChild != null) {
          tuple = leftChild.buildCTLSubFormula(formulaElements, atomics, atomicCount, atomicFactory);
          atomicCount = tuple.atomicCount;
          left = tuple.tree;
        }

        if (rightChild != null) {
          tuple = rightChild.buildCTLSubFormula(formulaElements, atomics, atomicCount, atomicFactory);
          atomicCount = tuple.atomicCount;
          right = tuple.tree;
        }

        // The node is stored at its own id so other elements can refer to it by index.
        CtlSubformula node = new CtlSubformula(Labels.translateToCTLNode(type), this.formulaElementId, left, right);
        formulaElements[this.formulaElementId] = node;
        return new ParseTreeNode.Tuple(node, atomicCount);

      case EQUALS:
      case NEQUALS:
      case LESS:
      case LOE:
      case GREATER:
      case GOE:
        // A comparison becomes an ATOMIC leaf whose left and right stay null, because its operands
        // become arithmetic expressions instead of subformulas; atomicCount records which atomics
        // slot holds the matching Atomic.
        node = new CtlSubformula(Labels.CTLNodeType.ATOMIC, this.formulaElementId, atomicCount, left, right);
        formulaElements[this.formulaElementId] = node;
        final ArithmeticLogicExpression leftExpression = leftChild.toArithmeticLogicExpression(atomicFactory);
        final ArithmeticLogicExpression rightExpression = rightChild.toArithmeticLogicExpression(atomicFactory);
        // The factory receives the comparison type and the formula element id, tying the Atomic
        // back to its node.
        final Atomic atomic = atomicFactory.createAtomicExpression(type, this.formulaElementId, leftExpression, rightExpression);
        atomics[atomicCount] = atomic;
        atomicCount += 1;
        return new ParseTreeNode.Tuple(node, atomicCount);

      case TRUE:
      case FALSE:
        node = new CtlSubformula(Labels.CTLNodeType.ATOMIC, this.formulaElementId, atomicCount, left, right);
        formulaElements[this.formulaElementId] = node;
        // Constants need no factory: the Atomic is a fixed boolean value, true only for TRUE.
        final Atomic value = new AtomicValue(this.formulaElementId, type == Labels.NodeType.TRUE);
        atomics[atomicCount] = value;
        atomicCount += 1;
        return new ParseTreeNode.Tuple(node, atomicCount);

      // Arithmetic nodes and leaves belong only below a comparison; reaching one here means it
      // stands in a formula position.
      default:
        throw new ParserException("Tree structure ist not correct. Node " + this.nodeTypeName + " is at an inccorect position.", true);
    }
  }

  /**
   * Structural equality: types must match at every position, and leaves must also match by display
   * name. Wherever this node has a child, pt is expected to have one too, since the recursion
   * calls into pt's child.
   */
  public final boolean compareToTree(final ParseTreeNode pt) {
    if (this.type != pt.type) {
      return false;
    }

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
      case EQUALS:
      case NEQUALS:
      case LESS:
      case LOE:
      case GREATER:
      case GOE:
      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
      case BITWISE_AND:
      case BITWISE_OR:
      case BITWISE_SHL:
      case BITWISE_SHR:
        // Binary types, including comparisons and arithmetic, must match on both subtrees; the
        // right side is checked only when the left matches.
        if (!leftChild.compareToTree(pt.getLeftChild())) {
          return false;
        } else if (!rightChild.compareToTree(pt.getRightChild())) {
          return false;
        }
        return true;

      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        return leftChild.compareToTree(pt.getLeftChild());

      case TRUE:
      case FALSE:
      case ADDRESS:
      case VARIABLE:
      case VALUE:
      case BITOPERATOR:
      case ARRAYINDEX:
        // Leaves compare their display names, which include prefixes such as "$" or "Bits: ", then
        // any attached bit operator or array index on the left.
        Boolean equal = this.getNodeName().compareTo(pt.getNodeName()) == 0;
        if (equal && this.getLeftChild() != null) {
          equal = leftChild.compareToTree(pt.getLeftChild());
        }
        return equal;

      // Types not listed never compare equal.
      default:
        return false;
    }
  }

  /**
   * Appends each distinct variable name in left-to-right order of first appearance, skipping names
   * already in the list, including any the caller put there. Example: x < y AND x = 2 yields [x,
   * y].
   */
  public final void gatherIdentifierNames(final List<String> names) {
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
      case EQUALS:
      case NEQUALS:
      case LESS:
      case LOE:
      case GREATER:
      case GOE:
      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
      case BITWISE_AND:
      case BITWISE_OR:
      case BITWISE_SHL:
      case BITWISE_SHR:
        leftChild.gatherIdentifierNames(names);
        rightChild.gatherIdentifierNames(names);
        break;

      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        leftChild.gatherIdentifierNames(names);
        break;

      case TRUE:
      case FALSE:
      case ADDRESS:
      case VALUE:
      case BITOPERATOR:
      case ARRAYINDEX:
        break;

      // A variable's own left child, a bit range or array index, is not visited.
      case VARIABLE:
        String name = this.getNodeName();
        if (!names.contains(name)) {
          names.add(name);
        }
        break;

      // Any type not handled is unexpected; with assertions disabled it is silently ignored.
      default:
        assert false;
        break;
    }
  }

  /**
   * True when a temporal operator occurs at this node or beneath it through NOT and the boolean
   * connectives; comparisons and constants yield false without descending. toInvariant uses it to
   * accept only a quantifier-free body.
   */
  private final boolean containsQuantifiers() {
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
        return true;

      case NOT:
        return leftChild.containsQuantifiers();

      case AND:
      case OR:
      case IMPL:
      case EQUIV:
        if (leftChild.containsQuantifiers() || rightChild.containsQuantifiers()) {
          return true;
        } else {
          return false;
        }

      default:
        return false;
    }
  }

  /**
   * Extracts the bits named by bitString from aleNode as a mask-then-shift expression, so the
   * selected field ends up at bit 0. "a..b" selects bits a to b inclusive, and a single number
   * selects one bit. Example: "3..5" masks with 8+16+32 = 56 and shifts right by 3; "4" masks with
   * 16 and shifts by 4.
   */
  private final ArithmeticLogicExpression createBitOperationNode(final AbstractAtomicFactory atomicFactory, final String bitString, ArithmeticLogicExpression aleNode) throws ParserException {
    Integer lowerBitBound = null;
    Integer upperBitBound = null;
    ArithmeticLogicExpression tempALE;
    final int index = bitString.indexOf("..");
    // An index of 0 means the text starts with "..", leaving no lower bound, so it is rejected.
    // Integer.valueOf throws NumberFormatException for non-numeric parts.
    if (index > 0) {
      lowerBitBound = Integer.valueOf(bitString.substring(0, index));
      upperBitBound = Integer.valueOf(bitString.substring(index + 2));
    } else if (index < 0) {
      lowerBitBound = Integer.valueOf(bitString);
    } else {
      throw new ParserException("The BitOperation node " + this.getNodeName() + " does not have a correct bit access string.", true);
    }

    if (lowerBitBound != null && upperBitBound != null) {
      // Negative bounds are moved to Integer.MAX_VALUE so they fall into the out-of-range branches
      // below instead of being used as shift distances.
      if (lowerBitBound < 0) {
        lowerBitBound = Integer.MAX_VALUE;
      }
      if (upperBitBound < 0) {
        upperBitBound = Integer.MAX_VALUE;
      }

      if (lowerBitBound >= 32) {
        // range lies completely outside of an int, the result is always 0
        tempALE = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_AND, aleNode, atomicFactory.createConstant(0));
        aleNode = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_SHR, tempALE, atomicFactory.createConstant(0));
      } else if (upperBitBound >= 32) {
        // keep all bits from the lower bound upwards
        tempALE = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_AND, aleNode, atomicFactory.createConstant(~((1 << lowerBitBound) - 1)));
        aleNode = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_SHR, tempALE, atomicFactory.createConstant(lowerBitBound));
      } else {
        // Adds one bit per position from lower to upper inclusive; if upper is below lower, the
        // loop adds nothing and the mask is 0.
        int bitOperand = 0;
        for (int i = lowerBitBound; i <= upperBitBound; i++) {
          bitOperand += 1 << i;
        }
        tempALE = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_AND, aleNode, atomicFactory.createConstant(bitOperand));
        aleNode = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_SHR, tempALE, atomicFactory.createConstant(lowerBitBound));
      }
    } else if (lowerBitBound != null) {
      if (lowerBitBound < 0) {
        lowerBitBound = Integer.MAX_VALUE;
      }

      // As in the range case, a single bit at 32 or above, or a negative one, yields 0 through
      // mask 0.
      if (lowerBitBound >= 32) {
        tempALE = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_AND, aleNode, atomicFactory.createConstant(0));
        aleNode = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_SHR, tempALE, atomicFactory.createConstant(0));
      } else {
        // The mask isolates exactly one bit, and shifting by its position leaves 0 or 1.
        tempALE = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_AND, aleNode, atomicFactory.createConstant(1 << lowerBitBound));
        aleNode = atomicFactory.createArithmeticLogicExpression(Labels.NodeType.BITWISE_SHR, tempALE, atomicFactory.createConstant(lowerBitBound));
      }
    }
    return aleNode;
  }

  /**
   * Prints the whole subtree with formula element ids, starting at depth 0.
   */
  public final String createDebugOutput() {
    return createDebugOutput(true, 0);
  }

  /**
   * Each node takes one line: depth tabs, an optional "id: " prefix, then getNodeName. Children
   * follow, left then right, at depth + 1. Example: AND over x=1 and TRUE prints "0: AND", then
   * "\t1: EQUALS" with its operands at two tabs, then "\t2: TRUE".
   */
  String createDebugOutput(final boolean withID, final int depth) {
    String output = "";

    for (int i = 0; i < depth; i++) {
      output += "\t";
    }

    if (withID) {
      output += this.formulaElementId + ": ";
    }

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
      case EQUALS:
      case NEQUALS:
      case LESS:
      case LOE:
      case GREATER:
      case GOE:
      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
      case BITWISE_AND:
      case BITWISE_OR:
      case BITWISE_SHL:
      case BITWISE_SHR:
        output += getNodeName() + Constants.NEWLINE;
        output += leftChild.createDebugOutput(withID, depth + 1)
                + rightChild.createDebugOutput(withID, depth + 1);
        break;

      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        output += getNodeName() + Constants.NEWLINE;
        output += leftChild.createDebugOutput(withID, depth + 1);
        break;

      case TRUE:
      case FALSE:
        output += getNodeName() + Constants.NEWLINE;
        break;

      // Leaves may carry a bit operator or array index as a left child, printed one level deeper.
      case ADDRESS:
      case VARIABLE:
      case VALUE:
      case BITOPERATOR:
      case ARRAYINDEX:
        output += getNodeName() + Constants.NEWLINE;
        if (this.leftChild != null) {
          output += leftChild.createDebugOutput(withID, depth + 1);
        }
        break;
    }
    return output;
  }

  /**
   * Assigns ids in preorder to formula nodes (temporal and boolean operators, comparisons and
   * constants) and returns the last id used. A comparison passes its own id down to its arithmetic
   * operands, so the whole operand subtree shares one id and uses no new ones. Example: AND(x=1,
   * NOT TRUE) gives AND 0, the comparison and its operands 1, NOT 2 and TRUE 3, and returns 3,
   * matching the 4 counted by getNumberOfFormulaElements.
   */
  protected final int createFormulaElementIds(final int startID) {
    int lastID = 0;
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
        this.formulaElementId = startID;
        lastID = leftChild.createFormulaElementIds(startID + 1);
        // The right subtree starts after the last id the left subtree used.
        lastID = rightChild.createFormulaElementIds(lastID + 1);
        return lastID;

      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        this.formulaElementId = startID;
        lastID = leftChild.createFormulaElementIds(startID + 1);
        return lastID;

      case EQUALS:
      case NEQUALS:
      case LESS:
      case LOE:
      case GREATER:
      case GOE:
      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
      case BITWISE_AND:
      case BITWISE_OR:
      case BITWISE_SHL:
      case BITWISE_SHR:
        this.formulaElementId = startID;
        leftChild.createFormulaElementIds(startID);
        rightChild.createFormulaElementIds(startID);
        return startID;

      case TRUE:
      case FALSE:
        this.formulaElementId = startID;
        return startID;

      case ADDRESS:
      case VARIABLE:
      case VALUE:
      case BITOPERATOR:
      case ARRAYINDEX:
        this.formulaElementId = startID;
        if (this.leftChild != null) {
          leftChild.createFormulaElementIds(startID);
        }
        return startID;
    }
    // Any type not listed returns -1 without setting an id.
    return -1;
  }

  /**
   * Removes pairs of directly nested NOTs by linking the node below the pair straight into last at
   * position, the slot that held this node. The grandchild is then processed with the same parent
   * and slot, so longer chains collapse in pairs: four NOTs over p leave p, and three leave NOT p.
   */
  final void deleteUnnecessaryNots(final SimpleNode last, final Labels.ChildPosition position) throws ParserException {
    switch (type) {
      case NOT:
        if (this.leftChild != null) {
          if (this.leftChild.type == Labels.NodeType.NOT) {
            last.setChild(this.leftChild.getLeftChild(), position);
            if (this.leftChild.getLeftChild() != null) {
              this.leftChild.getLeftChild().deleteUnnecessaryNots(last, position);
            }
          } else {
            // A single NOT stays and becomes the parent passed to its operand.
            leftChild.deleteUnnecessaryNots(this, Labels.ChildPosition.LEFT);
          }
        }
        break;
      default:
        if (leftChild != null) {
          leftChild.deleteUnnecessaryNots(this, Labels.ChildPosition.LEFT);
        }
        if (rightChild != null) {
          rightChild.deleteUnnecessaryNots(this, Labels.ChildPosition.RIGHT);
        }
        break;
    }
  }

  /**
   * Parses an ADDRESS token by counting its leading '+' signs and reading the remaining digits as
   * the address. Example: "++16" gives PLUSPLUS and 16; "7" gives NORMAL and 7. Integer.valueOf
   * throws for non-numeric text after the signs.
   */
  private final AddressInformation getAddressInformation() throws ParserException {
    Labels.AddressType addrType = Labels.AddressType.NORMAL;
    int count = 0;

    if (this.type != Labels.NodeType.ADDRESS) {
      throw new ParserException("Node " + this.nodeTypeName + " is no addressNode and so no address information is available.", true);
    }

    for (int i = 0; i < this.nodeTypeName.length() && this.nodeTypeName.charAt(i) == '+'; i++) {
      count += 1;
    }

    final int address = Integer.valueOf(this.nodeTypeName.substring(count));

    // A count above 2 leaves the NORMAL default set above.
    switch (count) {
      case 0:
        addrType = Labels.AddressType.NORMAL;
        break;
      case 1:
        addrType = Labels.AddressType.PLUS;
        break;
      case 2:
        addrType = Labels.AddressType.PLUSPLUS;
        break;
    }

    return new AddressInformation(addrType, address);
  }

  protected final int getFormulaElementId() {
    return formulaElementId;
  }

  public final ParseTreeNode getLeftChild() {
    return leftChild;
  }

  /**
   * Display form used by debug output and by compareToTree for leaves. Operator nodes use the enum
   * name, while leaves add a prefix or brackets to the token text, e.g. "$++16", "Bits: 3..5" or
   * "[3]".
   */
  public final String getNodeName() {
    String nodeName;
    switch (type) {
      case ADDRESS:
        nodeName = "$" + this.nodeTypeName;
        break;
      case VARIABLE:
        nodeName = this.nodeTypeName;
        break;
      case VALUE:
        nodeName = this.nodeTypeName;
        break;
      case BITOPERATOR:
        nodeName = "Bits: " + this.nodeTypeName;
        break;
      case ARRAYINDEX:
        nodeName = "[" + this.nodeTypeName + "]";
        break;
      default:
        nodeName = type.toString();
        break;
    }
    return nodeName;
  }

  public final String getNodeTypeName() {
    return this.nodeTypeName;
  }

  /**
   * Counts comparisons and TRUE/FALSE constants, the nodes buildCTLSubFormula turns into Atomic
   * entries, so the atomics array can be sized. It does not descend into arithmetic operands.
   */
  final int getNumberOfAtomics() {
    int count = 0;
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
        count += leftChild.getNumberOfAtomics();
        count += rightChild.getNumberOfAtomics();
        break;
      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        count += leftChild.getNumberOfAtomics();
        break;
      case EQUALS:
      case NEQUALS:
      case LESS:
      case LOE:
      case GREATER:
      case GOE:
      case TRUE:
      case FALSE:
        count += 1;
        break;
    }
    return count;
  }

  /**
   * Counts nodes the same way createFormulaElementIds numbers them: each temporal or boolean
   * operator, comparison and constant adds 1, while a comparison's operands add nothing.
   */
  final int getNumberOfFormulaElements() {
    int count = 1;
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
        count += leftChild.getNumberOfFormulaElements();
        count += rightChild.getNumberOfFormulaElements();
        break;
      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        count += leftChild.getNumberOfFormulaElements();
        break;
    }
    return count;
  }

  public final ParseTreeNode getRightChild() {
    return rightChild;
  }

  public final Labels.NodeType getType() {
    return this.type;
  }

  /**
   * Called from the rewriting methods to replace this node's left or right subtree.
   */
  @Override
  public final void setChild(final ParseTreeNode ptn, final Labels.ChildPosition position) {
    switch (position) {
      case LEFT:
        leftChild = ptn;
        break;
      case RIGHT:
        rightChild = ptn;
        break;
    }
  }

  public final void setLeftChild(final ParseTreeNode node) {
    leftChild = node;
  }

  public final void setRightChild(final ParseTreeNode node) {
    rightChild = node;
  }

  /**
   * Converts an arithmetic subtree below a comparison into the factory's expression form. Only
   * ADD, SUBTRACT, MULTIPLY, DIVIDE and the ADDRESS, VARIABLE and VALUE leaves are accepted; any
   * other type, including the BITWISE operators, ends in the exception at the bottom.
   */
  public final ArithmeticLogicExpression toArithmeticLogicExpression(final AbstractAtomicFactory atomicFactory) throws ParserException, ExpressionResolverException {
    switch (type) {
      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
        final ArithmeticLogicExpression leftExpression = leftChild.toArithmeticLogicExpression(atomicFactory);
        final ArithmeticLogicExpression rightExpression = rightChild.toArithmeticLogicExpression(atomicFactory);
        return atomicFactory.createArithmeticLogicExpression(type, leftExpression, rightExpression);
      case ADDRESS:
        ArithmeticLogicExpression aleNode = null;
        // Example: "+8" has one '+', so the factory gets the name "$8", address 8 and 2.
        final ParseTreeNode.AddressInformation addrInfo = getAddressInformation();
        final String addrString = "$" + addrInfo.address;
        // the number of leading '+' selects the access width
        switch (addrInfo.addrType) {
          case NORMAL:
            aleNode = atomicFactory.createArithmeticLogicExpression(addrString, addrInfo.address, 1);
            break;
          case PLUS:
            aleNode = atomicFactory.createArithmeticLogicExpression(addrString, addrInfo.address, 2);
            break;
          case PLUSPLUS:
            aleNode = atomicFactory.createArithmeticLogicExpression(addrString, addrInfo.address, 4);
            break;
        }
        // A bit operator on the address narrows the loaded value to the selected bits.
        if (this.leftChild != null && this.leftChild.type == Labels.NodeType.BITOPERATOR) {
          return createBitOperationNode(atomicFactory, this.leftChild.getNodeTypeName(), aleNode);
        }
        return aleNode;

      case VARIABLE:
        // -1 tells the factory that no array index was given.
        int arrayIndex = -1;
        String bitString = null;
        // The left child is either a bit range directly, or an array index that may itself carry a
        // bit range, as in x[2] with bits 0..3.
        if (this.leftChild != null) {
          if (leftChild.type == Labels.NodeType.BITOPERATOR) {
            bitString = this.leftChild.getNodeTypeName();
          } else if (this.leftChild.type == Labels.NodeType.ARRAYINDEX) {
            arrayIndex = Integer.valueOf(this.leftChild.nodeTypeName);
            if (this.leftChild.leftChild != null && this.leftChild.leftChild.type == Labels.NodeType.BITOPERATOR) {
              bitString = this.leftChild.leftChild.getNodeTypeName();
            }
          }
        }
        aleNode = atomicFactory.createArithmeticLogicExpression(this.nodeTypeName, arrayIndex);
        if (bitString != null) {
          return createBitOperationNode(atomicFactory, bitString, aleNode);
        }
        return aleNode;


      case VALUE:
        // Integer.valueOf parses the decimal token; a bit range may then select bits of the
        // constant.
        aleNode = atomicFactory.createConstant(Integer.valueOf(this.nodeTypeName));
        if (this.leftChild != null && this.leftChild.type == Labels.NodeType.BITOPERATOR) {
          return createBitOperationNode(atomicFactory, this.leftChild.getNodeTypeName(), aleNode);
        }
        return aleNode;
    }
    throw new ParserException("Tree structure ist not correct. Node " + this.nodeTypeName + " does not represent an arithmetic expression.", true);
  }

  /**
   * Recognises NOT(EU(TRUE, p)) and EU(TRUE, p) where p has no temporal operator, and returns the
   * negation of p, stripping an existing NOT on p instead of adding a second one. Any other shape,
   * or a p with quantifiers, gives null. Example: NOT(EU(TRUE, NOT(x=1))) returns the node x=1.
   * The type tests read leftChild directly, so NOT and EU nodes must have a left child, as verify
   * requires.
   */
  public final ParseTreeNode toInvariant() {
    if (this.type == Labels.NodeType.NOT && this.leftChild.type == Labels.NodeType.EU
            && this.leftChild.leftChild.type == Labels.NodeType.TRUE) {
      if (this.leftChild.rightChild != null && !this.leftChild.rightChild.containsQuantifiers()) {
        if (this.leftChild.rightChild.type == Labels.NodeType.NOT) {
          return this.leftChild.rightChild.leftChild;
        } else {
          // The new NOT wraps the existing subtree rather than a copy, so the result shares nodes
          // with this tree.
          return new ParseTreeNode(Labels.NodeType.NOT, this.leftChild.rightChild, null);
        }
      }
    } else if (this.type == Labels.NodeType.EU && this.leftChild.type == Labels.NodeType.TRUE
            && this.rightChild != null && !this.rightChild.containsQuantifiers()) {
      if (this.rightChild.type == Labels.NodeType.NOT) {
        return this.rightChild.leftChild;
      } else {
        return new ParseTreeNode(Labels.NodeType.NOT, this.rightChild, null);
      }
    }
    return null;
  }

  /**
   * True only when the root is a NOT, the shape AG p takes after useEssentialFormulaSet rewrites
   * it to NOT(EU(TRUE, NOT p)).
   */
  public final boolean isAGInvariant() {
    if (this.type == Labels.NodeType.NOT) {
      return true;
    }
    return false;
  }

  /**
   * Classifies the formula as ACTL, ECTL, BOTH or NONE. convertToTestCtl first pushes negations
   * down, so a negated A operator counts as its E dual before analyseCtlClass merges the classes
   * bottom-up.
   */
  public final Labels.CtlClass checkCtlClass() {
    final ParseTreeNode testCtl = this.convertToTestCtl(false);
    return testCtl.analyseCtlClass();
  }

  /**
   * A node's own class is ACTL for AU, AR and AX, ECTL for EU, ER and EX, and BOTH for everything
   * else, including AF, AG and the W operators. It is merged with both child classes: NONE from
   * any side wins, BOTH yields to the other class, and ACTL meeting ECTL gives NONE. Example:
   * AU(p, EX q) merges its own ACTL with ECTL from the right and returns NONE.
   */
  private final Labels.CtlClass analyseCtlClass() {
    Labels.CtlClass thisClass = Labels.CtlClass.BOTH;
    Labels.CtlClass leftClass = Labels.CtlClass.BOTH;
    Labels.CtlClass rightClass = Labels.CtlClass.BOTH;

    if (this.type == Labels.NodeType.AU || this.type == Labels.NodeType.AR
            || this.type == Labels.NodeType.AX) {
      thisClass = Labels.CtlClass.ACTL;
    } else if (this.type == Labels.NodeType.EU || this.type == Labels.NodeType.ER
            || this.type == Labels.NodeType.EX) {
      thisClass = Labels.CtlClass.ECTL;
    }

    if (this.leftChild != null) {
      leftClass = this.leftChild.analyseCtlClass();
    }
    if (this.rightChild != null) {
      rightClass = this.rightChild.analyseCtlClass();
    }

    // Missing children count as BOTH, so a leaf returns its own class.
    if (leftClass != Labels.CtlClass.NONE && rightClass != Labels.CtlClass.NONE) {
      if (leftClass == rightClass || leftClass == Labels.CtlClass.BOTH || rightClass == Labels.CtlClass.BOTH) {
        if (leftClass == Labels.CtlClass.BOTH) {
          if (rightClass == Labels.CtlClass.BOTH) {
            return thisClass;
          } else if (thisClass == Labels.CtlClass.BOTH) {
            return rightClass;
          } else if (rightClass == thisClass) {
            return thisClass;
          } else {
            return Labels.CtlClass.NONE;
          }
        } else if (thisClass == Labels.CtlClass.BOTH) {
          return leftClass;
        } else if (leftClass == thisClass) {
          return thisClass;
        } else {
          return Labels.CtlClass.NONE;
        }
      } else {
        return Labels.CtlClass.NONE;
      }
    }
    return Labels.CtlClass.NONE;
  }

  /**
   * Builds a NOT-free tree for class analysis: each NOT is dropped and flips invert. Under
   * inversion, AU and ER swap, as do EU and AR, AX and EX, and AND and OR, while ordering
   * comparisons become their complements. EQUALS is instead wrapped in a NOT over the original
   * node; other types keep their type with inverted children. Example: NOT(AU(p, q)) becomes ER
   * over the inverted p and q.
   */
  private final ParseTreeNode convertToTestCtl(final boolean invert) {
    ParseTreeNode ptn = null;
    ParseTreeNode invLeft = null;
    ParseTreeNode invRight = null;

    if (type == Labels.NodeType.NOT) {
      invLeft = leftChild.convertToTestCtl(!invert);
      return invLeft;
    }

    if (invert) {
      if (this.leftChild != null) {
        invLeft = this.leftChild.convertToTestCtl(true);
      }
      if (this.rightChild != null) {
        invRight = this.rightChild.convertToTestCtl(true);
      }

      if (type == Labels.NodeType.AU) {
        ptn = new ParseTreeNode(Labels.NodeType.ER, invLeft, invRight);
      } else if (type == Labels.NodeType.EU) {
        ptn = new ParseTreeNode(Labels.NodeType.AR, invLeft, invRight);
      } else if (type == Labels.NodeType.AR) {
        ptn = new ParseTreeNode(Labels.NodeType.EU, invLeft, invRight);
      } else if (type == Labels.NodeType.ER) {
        ptn = new ParseTreeNode(Labels.NodeType.AU, invLeft, invRight);
      } else if (type == Labels.NodeType.AX) {
        ptn = new ParseTreeNode(Labels.NodeType.EX, invLeft, invRight);
      } else if (type == Labels.NodeType.EX) {
        ptn = new ParseTreeNode(Labels.NodeType.AX, invLeft, invRight);
      } else if (type == Labels.NodeType.AND) {
        ptn = new ParseTreeNode(Labels.NodeType.OR, invLeft, invRight);
      } else if (type == Labels.NodeType.OR) {
        ptn = new ParseTreeNode(Labels.NodeType.AND, invLeft, invRight);
      } else if (type == Labels.NodeType.EQUALS) {
        ptn = new ParseTreeNode(Labels.NodeType.NOT, this, null);
      } else if (type == Labels.NodeType.GOE) {
        // Comparison operands are reused unconverted, since they hold arithmetic rather than
        // formulas.
        ptn = new ParseTreeNode(Labels.NodeType.LESS, this.leftChild, this.rightChild);
      } else if (type == Labels.NodeType.GREATER) {
        ptn = new ParseTreeNode(Labels.NodeType.LOE, this.leftChild, this.rightChild);
      } else if (type == Labels.NodeType.LOE) {
        ptn = new ParseTreeNode(Labels.NodeType.GREATER, this.leftChild, this.rightChild);
      } else if (type == Labels.NodeType.LESS) {
        ptn = new ParseTreeNode(Labels.NodeType.GOE, this.leftChild, this.rightChild);
      } else {
        ptn = new ParseTreeNode(this.type, invLeft, invRight);
      }
    } else {
      if (this.leftChild != null) {
        invLeft = this.leftChild.convertToTestCtl(false);
      }
      if (this.rightChild != null) {
        invRight = this.rightChild.convertToTestCtl(false);
      }
      ptn = new ParseTreeNode(this.type, invLeft, invRight);
    }
    return ptn;
  }

  /**
   * Pushes negation down to the comparisons: a NOT is removed and flips invert, AND and OR swap
   * under inversion, and each comparison becomes its complement, EQUALS and NEQUALS included. Any
   * other node, such as a temporal operator, IMPL or a constant, is rebuilt with uninverted
   * children and wrapped in NOT when inverted, so negation stops there. Example: NOT(AND(x=1, AG
   * p)) becomes OR(x!=1, NOT(AG p)).
   */
  public final ParseTreeNode convertToScopeable(final boolean invert) {
    ParseTreeNode ptn = null;

    if (type == Labels.NodeType.NOT) {
      ptn = leftChild.convertToScopeable(!invert);
      return ptn;
    } else if (type == Labels.NodeType.AND) {
      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.OR, leftChild.convertToScopeable(true), rightChild.convertToScopeable(true));
      } else {
        ptn = new ParseTreeNode(Labels.NodeType.AND, leftChild.convertToScopeable(false), rightChild.convertToScopeable(false));
      }
    } else if (type == Labels.NodeType.OR) {
      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.AND, leftChild.convertToScopeable(true), rightChild.convertToScopeable(true));
      } else {
        ptn = new ParseTreeNode(Labels.NodeType.OR, leftChild.convertToScopeable(false), rightChild.convertToScopeable(false));
      }
    } else if (type == Labels.NodeType.EQUALS) {
      if (invert) {
        // Comparison operands are shared with the original tree, not copied.
        ptn = new ParseTreeNode(Labels.NodeType.NEQUALS, leftChild, rightChild);
      } else {
        ptn = new ParseTreeNode(type, leftChild, rightChild);
      }
    } else if (type == Labels.NodeType.GOE) {
      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.LESS, leftChild, rightChild);
      } else {
        ptn = new ParseTreeNode(Labels.NodeType.GOE, leftChild, rightChild);
      }
    } else if (type == Labels.NodeType.GREATER) {
      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.LOE, leftChild, rightChild);
      } else {
        ptn = new ParseTreeNode(Labels.NodeType.GREATER, leftChild, rightChild);
      }
    } else if (type == Labels.NodeType.LOE) {
      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.GREATER, leftChild, rightChild);
      } else {
        ptn = new ParseTreeNode(Labels.NodeType.LOE, leftChild, rightChild);
      }
    } else if (type == Labels.NodeType.LESS) {
      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.GOE, leftChild, rightChild);
      } else {
        ptn = new ParseTreeNode(Labels.NodeType.LESS, leftChild, rightChild);
      }
    } else if (type == Labels.NodeType.NEQUALS) {
      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.EQUALS, leftChild, rightChild);
      } else {
        ptn = new ParseTreeNode(Labels.NodeType.NEQUALS, leftChild, rightChild);
      }
    } else {
      ParseTreeNode lC = null;
      if (leftChild != null) {
        lC = leftChild.convertToScopeable(false);
      }
      ParseTreeNode rC = null;
      if (rightChild != null) {
        rC = rightChild.convertToScopeable(false);
      }
      final ParseTreeNode tPtn = new ParseTreeNode(type, lC, rC);

      if (invert) {
        ptn = new ParseTreeNode(Labels.NodeType.NOT, tPtn, null);
      } else {
        ptn = tPtn;
      }
    }

    return ptn;
  }

  /**
   * Rewrites the subtree into the basis NOT, AND, AX, AU, EU and TRUE plus comparisons, replacing
   * this node through last.setChild at position. Each new node is built first, and operands are
   * then rewritten with it as parent, so nested replacements land inside the new structure.
   * Operands are shared by reference: EW and EQUIV place one operand under two parents, so it is
   * rewritten once per parent. The result may put NOT directly over NOT, e.g. AG(NOT p). Types not
   * listed, such as TRUE and comparisons, are left unchanged.
   */
  public final void useEssentialFormulaSet(final SimpleNode last, final Labels.ChildPosition position) throws ParserException {
    ParseTreeNode ptn;
    ParseTreeNode ptnLeft;
    ParseTreeNode ptnRight;
    switch (type) {
      // AU, EU, AX, NOT and AND are already in the basis, so only their operands are rewritten.
      case AU:
      case EU:
        leftChild.useEssentialFormulaSet(this, Labels.ChildPosition.LEFT);
        rightChild.useEssentialFormulaSet(this, Labels.ChildPosition.RIGHT);
        break;

      case AX:
        leftChild.useEssentialFormulaSet(this, Labels.ChildPosition.LEFT);
        break;

      case EX:
        // EX p becomes NOT AX NOT p.
        ptnLeft = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.AX, ptnLeft, null);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        break;

      case AF:
        // AF p becomes AU(TRUE, p); the operand moves to the right slot, hence RIGHT in the
        // recursion.
        ptnLeft = new ParseTreeNode(Labels.NodeType.TRUE, null, null);
        ptn = new ParseTreeNode(Labels.NodeType.AU, ptnLeft, leftChild);
        last.setChild(ptn, position);
        leftChild.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case EF:
        // EF p becomes EU(TRUE, p).
        ptnLeft = new ParseTreeNode(Labels.NodeType.TRUE, null, null);
        ptn = new ParseTreeNode(Labels.NodeType.EU, ptnLeft, leftChild);
        last.setChild(ptn, position);
        leftChild.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case AG:
        // AG p becomes NOT EU(TRUE, NOT p); only the inner NOT is recursed into, which in turn
        // rewrites p.
        ptnLeft = new ParseTreeNode(Labels.NodeType.TRUE, null, null);
        ptnRight = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.EU, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case EG:
        // EG p becomes NOT AU(TRUE, NOT p).
        ptnLeft = new ParseTreeNode(Labels.NodeType.TRUE, null, null);
        ptnRight = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.AU, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case AW:
        // AW(p, q) becomes NOT EU(NOT q, AND(NOT p, NOT q)); q sits under two of the new NOT
        // nodes.
        ParseTreeNode ptnRightLeft = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ParseTreeNode ptnRightRight = new ParseTreeNode(Labels.NodeType.NOT, rightChild, null);
        ptnRight = new ParseTreeNode(Labels.NodeType.AND, ptnRightLeft, ptnRightRight);
        ptnLeft = new ParseTreeNode(Labels.NodeType.NOT, rightChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.EU, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case EW:
        // EW(p, q) becomes NOT AND(NOT EU(p, q), AU(TRUE, NOT p)), with p shared by both branches.
        ptnRightLeft = new ParseTreeNode(Labels.NodeType.TRUE, null, null);
        ptnRightRight = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ptnRight = new ParseTreeNode(Labels.NodeType.AU, ptnRightLeft, ptnRightRight);
        final ParseTreeNode ptnLeftLeft = new ParseTreeNode(Labels.NodeType.EU, leftChild, rightChild);
        ptnLeft = new ParseTreeNode(Labels.NodeType.NOT, ptnLeftLeft, null);
        ptn = new ParseTreeNode(Labels.NodeType.AND, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case AR:
        // AR(p, q) becomes NOT EU(NOT p, NOT q).
        ptnRight = new ParseTreeNode(Labels.NodeType.NOT, rightChild, null);
        ptnLeft = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.EU, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case ER:
        // ER(p, q) becomes NOT AU(NOT p, NOT q).
        ptnRight = new ParseTreeNode(Labels.NodeType.NOT, rightChild, null);
        ptnLeft = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.AU, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case NOT:
        leftChild.useEssentialFormulaSet(this, Labels.ChildPosition.LEFT);
        break;

      case AND:
        leftChild.useEssentialFormulaSet(this, Labels.ChildPosition.LEFT);
        rightChild.useEssentialFormulaSet(this, Labels.ChildPosition.RIGHT);
        break;

      case OR:
        // OR(p, q) becomes NOT AND(NOT p, NOT q).
        ptnLeft = new ParseTreeNode(Labels.NodeType.NOT, leftChild, null);
        ptnRight = new ParseTreeNode(Labels.NodeType.NOT, rightChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.AND, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case IMPL:
        // IMPL(p, q) becomes NOT AND(p, NOT q); p is reused as the left operand without a wrapper.
        ptnLeft = leftChild;
        ptnRight = new ParseTreeNode(Labels.NodeType.NOT, rightChild, null);
        ptn = new ParseTreeNode(Labels.NodeType.AND, ptnLeft, ptnRight);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case EQUIV:
        // EQUIV(p, q) becomes AND(IMPL(p, q), IMPL(q, p)); the recursion then rewrites each IMPL,
        // so no IMPL remains.
        ptnLeft = new ParseTreeNode(Labels.NodeType.IMPL, leftChild, rightChild);
        ptnRight = new ParseTreeNode(Labels.NodeType.IMPL, rightChild, leftChild);
        ptn = new ParseTreeNode(Labels.NodeType.AND, ptnLeft, ptnRight);
        last.setChild(ptn, position);
        ptnLeft.useEssentialFormulaSet(ptn, Labels.ChildPosition.LEFT);
        ptnRight.useEssentialFormulaSet(ptn, Labels.ChildPosition.RIGHT);
        break;

      case FALSE:
        // FALSE becomes NOT TRUE, so TRUE is the only constant left.
        ptn = new ParseTreeNode(Labels.NodeType.TRUE, null, null);
        last.setChild(new ParseTreeNode(Labels.NodeType.NOT, ptn, null), position);
        break;
    }
  }

  /**
   * Checks child counts recursively: binary operators need both children, unary ones a left child,
   * and TRUE, FALSE and bit ranges none. The other leaves may carry a left child, which is
   * verified in turn. Types not listed pass unchecked, and the first missing child raises a
   * ParserException.
   */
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
      case EQUALS:
      case NEQUALS:
      case LESS:
      case LOE:
      case GREATER:
      case GOE:
      case ADD:
      case SUBTRACT:
      case MULTIPLY:
      case DIVIDE:
      case BITWISE_AND:
      case BITWISE_OR:
      case BITWISE_SHL:
      case BITWISE_SHR:
        // The right side is checked first, so a binary node missing both children reports the
        // right one.
        if (this.rightChild == null) {
          throw ParserException.createNoChildException(getNodeTypeName(), Labels.ChildPosition.RIGHT);
        }
        this.rightChild.verify();
        // falls through to check the left child as well

      case AX:
      case EX:
      case AF:
      case EF:
      case AG:
      case EG:
      case NOT:
        if (this.leftChild == null) {
          throw ParserException.createNoChildException(getNodeTypeName(), Labels.ChildPosition.LEFT);
        }
        this.leftChild.verify();
        break;

      case TRUE:
      case FALSE:
      case BITOPERATOR:
        if (this.leftChild != null || this.rightChild != null) {
          throw new ParserException("Incorrect tree structure. Node " + this.getNodeName() + " should not have children.", true);
        }
        break;

      case ADDRESS:
      case VARIABLE:
      case VALUE:
      case ARRAYINDEX:
        if (this.leftChild != null) {
          this.leftChild.verify();
        }
        break;
    }
  }

  /**
   * Result of getAddressInformation: the parsed address and the kind given by the count of leading
   * '+' signs.
   */
  private static class AddressInformation {
    int address;
    Labels.AddressType addrType;

    AddressInformation(final Labels.AddressType addrType, final int address) {
      this.address = address;
      this.addrType = addrType;
    }
  }

  /**
   * Return value of the private buildCTLSubFormula: the built subformula and the next free index
   * in the atomics array.
   */
  private static class Tuple {
    CtlSubformula tree = null;
    int atomicCount = -1;

    Tuple(final CtlSubformula tree, final int atomicCount) {
      this.tree = tree;
      this.atomicCount = atomicCount;
    }
  }
}
