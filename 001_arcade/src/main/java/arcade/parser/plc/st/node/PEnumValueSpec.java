package arcade.parser.plc.st.node;

/**
 * A node of type "enumerated value specification".
 */
@SuppressWarnings("nls")
public abstract class PEnumValueSpec extends Node
{
}
