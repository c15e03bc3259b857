package arcade.parser.plc.st.node;

/**
 * A node of type "variable access declarations".
 */
@SuppressWarnings("nls")
public abstract class PVariableAcessDeclarations extends Node
{
}
