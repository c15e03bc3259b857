package arcade.parser.plc.st.node;

/**
 * A node of type "type initialization".
 */
@SuppressWarnings("nls")
public abstract class PTypeInitialization extends Node
{
}
