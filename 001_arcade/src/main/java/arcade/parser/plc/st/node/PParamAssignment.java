package arcade.parser.plc.st.node;

/**
 * A node of type "parameter assignment".
 */
@SuppressWarnings("nls")
public abstract class PParamAssignment extends Node
{
}
