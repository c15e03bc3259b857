package arcade.parser.plc.st.node;

/**
 * A node of type "type declaration".
 */
@SuppressWarnings("nls")
public abstract class PTypeDeclaration extends Node
{
}
