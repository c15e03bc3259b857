/*
 * Marks operations that modify the current result and read a first operand.
 */
package arcade.simulator.plc.il.classify;

public interface AnyBinaryOperation extends ModifyCurrentResult, ReadFirstOperand {
}
