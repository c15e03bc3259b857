/*
 * Marks relational operations that share AnyBinaryOperation's current-result and operand contract.
 */
package arcade.simulator.plc.il.classify;

public interface StandardRelationalOperation extends AnyBinaryOperation {
}
