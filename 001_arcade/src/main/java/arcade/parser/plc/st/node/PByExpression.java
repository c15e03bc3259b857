package arcade.parser.plc.st.node;

/**
 * A node of type "by expression".
 */
@SuppressWarnings("nls")
public abstract class PByExpression extends Node
{
}
