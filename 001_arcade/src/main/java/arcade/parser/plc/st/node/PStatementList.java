package arcade.parser.plc.st.node;

/**
 * A node of type "statement list".
 */
@SuppressWarnings("nls")
public abstract class PStatementList extends Node
{
}
