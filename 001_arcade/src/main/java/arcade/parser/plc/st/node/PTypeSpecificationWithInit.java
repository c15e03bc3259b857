package arcade.parser.plc.st.node;

/**
 * A node of type "type specification with initialization".
 */
@SuppressWarnings("nls")
public abstract class PTypeSpecificationWithInit extends Node
{
}
