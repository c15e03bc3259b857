package arcade.parser.plc.st.node;

/**
 * A node of type "statement".
 */
@SuppressWarnings("nls")
public abstract class PStatement extends Node
{
}
