/*
 * Lets a formula refer to one PLC variable of one to four bytes, as an abstract value, an operand
 * reference or a Z3 integer constant.
 */
package arcade.simulator.plc.expressions;

import arcade.errors.SimulatorError;
import arcade.modelchecker.atomics.abstractvalue.ALAbstractValueExpression;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;

public class VariableAbstractValueResolver implements ALAbstractValueExpression {
  private PlcVariable variable;
  private String identifier;
  public VariableAbstractValueResolver(String identifier,
      PlcVariable variable) {
    // A 2-byte variable passes; a 0-byte or 8-byte one throws SimulatorError.
    int size = variable.getByteSize(); // does not take bit-accesses into account
    if (size < 1) {
      throw new SimulatorError("Invalid expression size: " + size);
    } else if (size > 4) { // size is longer than 32 bits
      throw new SimulatorError("Expressions with more than 32 bits are not supported!");
    }
    this.identifier = identifier;
    this.variable = variable;
  }

  @Override
  public String toString() { return identifier; }

  @Override
  public AbstractValue getAbstractValue(AbstractValue domain) {
    // Reads the variable as an r-value and maps it into the given domain.
    return variable.makeRValue().asAbstractValue(domain);
  }
  @Override
  public int getValue() {
    throw new AssertionError();
  }
  
  @Override
  public PlcOperand toOperand() {
    return new PlcOperand.VarRef(variable);
  }

  @Override
  public IntExpr encodeInZ3(Context context) {
    String name = variable.getFullyQualifiedName();
    // Naming the constant by the fully qualified name makes every resolver for this variable share
    // one Z3 constant in a context.
    return context.mkIntConst(name);
  }




}
