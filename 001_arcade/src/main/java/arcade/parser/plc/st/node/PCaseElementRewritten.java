package arcade.parser.plc.st.node;

/**
 * A node of type "rewritten case element".
 */
@SuppressWarnings("nls")
public abstract class PCaseElementRewritten extends Node
{
}
