package arcade.parser.plc.st.node;

/**
 * A node of type "enumerated value".
 */
@SuppressWarnings("nls")
public abstract class PEnumeratedValue extends Node
{
}
