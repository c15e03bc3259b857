package arcade.parser.plc.st.node;

/**
 * A node of type "case else".
 */
@SuppressWarnings("nls")
public abstract class PCaseElse extends Node
{
}
