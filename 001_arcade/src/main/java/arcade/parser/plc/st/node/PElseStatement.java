package arcade.parser.plc.st.node;

/**
 * A node of type "<code>else</code> statement".
 */
@SuppressWarnings("nls")
public abstract class PElseStatement extends Node
{
}
