package arcade.parser.plc.st.node;

/**
 * A node of type "case element".
 */
@SuppressWarnings("nls")
public abstract class PCaseElement extends Node
{
}
