package arcade.parser.plc.st.node;

/**
 * A node of type "structure element declaration".
 */
@SuppressWarnings("nls")
public abstract class PStructureElementDeclaration extends Node
{
}
