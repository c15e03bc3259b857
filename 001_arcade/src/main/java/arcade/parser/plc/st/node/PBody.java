package arcade.parser.plc.st.node;

/**
 * A node of type "body".
 */
@SuppressWarnings("nls")
public abstract class PBody extends Node
{
}
