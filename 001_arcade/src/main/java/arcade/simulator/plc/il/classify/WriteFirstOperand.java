/*
 * Marks instructions that write their first operand, returned by getFirstOperand.
 */
package arcade.simulator.plc.il.classify;

import arcade.simulator.plc.PlcOperand;

public interface WriteFirstOperand extends NoClass {
    PlcOperand getFirstOperand();
}
