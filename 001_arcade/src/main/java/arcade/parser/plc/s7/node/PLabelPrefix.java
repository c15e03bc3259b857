/*
 * Abstract Node subtype that adds nothing to Node, serving as a common type for its subclasses.
 */
package arcade.parser.plc.s7.node;

@SuppressWarnings("nls")
public abstract class PLabelPrefix
    extends Node
{

}
