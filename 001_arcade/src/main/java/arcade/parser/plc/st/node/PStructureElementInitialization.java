package arcade.parser.plc.st.node;

/**
 * A node of type "structure element initialization".
 */
@SuppressWarnings("nls")
public abstract class PStructureElementInitialization extends Node
{
}
