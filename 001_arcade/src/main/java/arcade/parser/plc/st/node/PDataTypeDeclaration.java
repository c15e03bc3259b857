package arcade.parser.plc.st.node;

/**
 * A node of type "data type declaration".
 */
@SuppressWarnings("nls")
public abstract class PDataTypeDeclaration extends Node
{
}
