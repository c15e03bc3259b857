/*
 * Marks standard binary operations; it adds nothing beyond AnyBinaryOperation.
 */
package arcade.simulator.plc.il.classify;

public interface StandardBinaryOperation extends AnyBinaryOperation {
}
