package arcade.parser.plc.st.node;

/**
 * A node of type "using directive".
 */
@SuppressWarnings("nls")
public abstract class PUsingDirective extends Node
{
}
