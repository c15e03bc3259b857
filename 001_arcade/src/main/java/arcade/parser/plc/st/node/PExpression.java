package arcade.parser.plc.st.node;

/**
 * A node of type "expression".
 */
@SuppressWarnings("nls")
public abstract class PExpression extends Node
{
}
