/*
 * Common contract for expression nodes that evaluate in an abstraction domain and convert to PLC
 * operands, implemented by constants and binary composites.
 */
package arcade.modelchecker.atomics.abstractvalue;

import arcade.modelchecker.atomics.ArithmeticLogicExpression;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

public interface ALAbstractValueExpression extends ArithmeticLogicExpression{
	AbstractValue getAbstractValue(AbstractValue domain);
	PlcOperand toOperand();

}
