package arcade.parser.plc.st.node;

/**
 * All switches used by the nodes in this package implement this
 * interface.
 *
 * @see     Node, Analysis
 */
@SuppressWarnings("nls")
public interface Switch
{
}
