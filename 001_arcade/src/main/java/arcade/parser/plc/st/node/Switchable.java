package arcade.parser.plc.st.node;

/**
 * Implemented by nodes that a {@link Switch} can be applied to.
 *
 * @see     Switch
 */
@SuppressWarnings("nls")
public interface Switchable
{
    /**
     * Executes the switch on itself.
     *
     * @param sw the switch to use
     */
    void apply(Switch sw);
}
