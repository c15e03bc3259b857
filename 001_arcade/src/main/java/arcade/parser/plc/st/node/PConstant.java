package arcade.parser.plc.st.node;

/**
 * A node of type "constant".
 */
@SuppressWarnings("nls")
public abstract class PConstant extends Node
{
}
