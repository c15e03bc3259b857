package arcade.parser.plc.st.node;

/**
 * A node of type "constant, retain or non-retain qualifier".
 */
@SuppressWarnings("nls")
public abstract class PConstantOrRetainOrNonRetain extends Node
{
}
