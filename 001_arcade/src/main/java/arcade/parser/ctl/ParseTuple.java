package arcade.parser.ctl;

import arcade.parser.ctl.parsetree.Labels;
import arcade.parser.ctl.parsetree.ParseTreeNode;

/**
 * Wraps the parse tree with its corresponding type.
 *
 */
public class ParseTuple {

  /** The parse tree or an expression in it. */
  public final ParseTreeNode tree;
  /** The expression's type. */
  public final Labels.DataType type;

  /** Constructor for a `null` parse tuple. */
  public ParseTuple() {
    // Both fields stay null here, so any caller reading tree or type from such a tuple has to
    // handle null.
    this.tree = null;
    this.type = null;
  }

  /**
   * Constructor.
   *
   * @param tree - the parse tree or an expression within the parse tree.
   * @param type - the type of the expression
   */
  public ParseTuple(final ParseTreeNode tree, final Labels.DataType type) {
    this.tree = tree;
    this.type = type;
  }
}
