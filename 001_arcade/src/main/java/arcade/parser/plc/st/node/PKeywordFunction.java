package arcade.parser.plc.st.node;

/**
 * A node of type "keyword function".
 */
@SuppressWarnings("nls")
public abstract class PKeywordFunction extends Node
{
}
