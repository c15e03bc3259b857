package arcade.parser.plc.st.node;

/**
 * A node of type "variable".
 */
@SuppressWarnings("nls")
public abstract class PVariable extends Node
{
}
