package arcade.parser.plc.st.node;

/**
 * A node of type "element of case list".
 */
@SuppressWarnings("nls")
public abstract class PCaseListElement extends Node
{
}
