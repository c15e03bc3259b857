/*
 * Marks instructions that read two operands; the first comes from ReadFirstOperand.
 */
package arcade.simulator.plc.il.classify;

import arcade.simulator.plc.PlcOperand;

public interface ReadSecondOperand extends ReadFirstOperand {
    PlcOperand getSecondOperand();
}
