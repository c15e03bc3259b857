package arcade.parser.plc.st.node;

/**
 * A node of type "namespace hierarchical name".
 */
@SuppressWarnings("nls")
public abstract class PNamespaceHName extends Node
{
}
