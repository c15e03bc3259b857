package arcade.parser.plc.st.node;

/**
 * A node of type "array initial element".
 */
@SuppressWarnings("nls")
public abstract class PArrayInitialElement extends Node
{
}
