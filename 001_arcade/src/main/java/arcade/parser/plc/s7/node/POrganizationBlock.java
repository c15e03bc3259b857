/*
 * Abstract Node subtype that declares nothing, giving its subclasses a common type beyond Node.
 */
package arcade.parser.plc.s7.node;

@SuppressWarnings("nls")
public abstract class POrganizationBlock
    extends Node
{

}
