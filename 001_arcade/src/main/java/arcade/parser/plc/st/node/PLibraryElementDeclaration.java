package arcade.parser.plc.st.node;

/**
 * A node of type "library element declaration".
 */
@SuppressWarnings("nls")
public abstract class PLibraryElementDeclaration extends Node
{
}
