package arcade.parser.plc.st.node;

/**
 * A node of type "constant integer".
 */
@SuppressWarnings("nls")
public abstract class PConstantInteger extends Node
{
}
