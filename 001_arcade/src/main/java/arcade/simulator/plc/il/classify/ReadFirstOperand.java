/*
 * Marks instructions that read a first operand, exposed through getFirstOperand.
 */
package arcade.simulator.plc.il.classify;

import arcade.simulator.plc.PlcOperand;

public interface ReadFirstOperand extends NoClass {
    PlcOperand getFirstOperand();
}
