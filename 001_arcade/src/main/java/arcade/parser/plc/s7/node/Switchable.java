/*
 * Declares apply, through which a node hands itself to the matching case method of a visitor.
 */
package arcade.parser.plc.s7.node;

public interface Switchable
{
    void apply(Switch sw);

}
