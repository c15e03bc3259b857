package arcade.parser.plc.st.node;

/**
 * A node of type "<code>elsif</code> statement".
 */
@SuppressWarnings("nls")
public abstract class PElsifStatement extends Node
{
}
