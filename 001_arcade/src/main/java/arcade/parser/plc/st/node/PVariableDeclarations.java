package arcade.parser.plc.st.node;

/**
 * A node of type "variable declarations".
 */
@SuppressWarnings("nls")
public abstract class PVariableDeclarations extends Node
{
}
