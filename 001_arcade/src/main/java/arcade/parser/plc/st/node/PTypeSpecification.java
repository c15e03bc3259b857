package arcade.parser.plc.st.node;

/**
 * A node of type "type specification".
 */
@SuppressWarnings("nls")
public abstract class PTypeSpecification extends Node
{
}
