/*
 * Lets a parse-tree node take a child at the left or right position.
 */
package arcade.parser.ctl.parsetree;

import arcade.exceptions.ParserException;

public interface SimpleNode {
	void setChild(ParseTreeNode child, Labels.ChildPosition position) throws ParserException;
}
