package arcade.parser.plc.st.node;

/**
 * A node of type "variable declaration".
 */
@SuppressWarnings("nls")
public abstract class PVarDecl extends Node
{
}
