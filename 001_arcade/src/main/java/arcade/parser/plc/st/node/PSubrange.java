package arcade.parser.plc.st.node;

/**
 * A node of type "subrange".
 */
@SuppressWarnings("nls")
public abstract class PSubrange extends Node
{
}
