/*
 * Empty marker type for visitors; tokens such as TDp cast it to Analysis inside apply.
 */
package arcade.parser.plc.s7.node;

public interface Switch
{
}
