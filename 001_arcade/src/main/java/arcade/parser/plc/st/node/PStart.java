package arcade.parser.plc.st.node;

/**
 * A node of type "start".
 */
@SuppressWarnings("nls")
public abstract class PStart extends Node
{
}
