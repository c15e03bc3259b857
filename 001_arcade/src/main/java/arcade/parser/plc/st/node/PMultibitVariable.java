package arcade.parser.plc.st.node;

/**
 * A node of type "multibit variable".
 */
@SuppressWarnings("nls")
public abstract class PMultibitVariable extends Node
{
}
