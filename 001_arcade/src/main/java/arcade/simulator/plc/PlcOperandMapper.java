/*
 * Turns an operand into a value of type T, with one apply overload for each operand kind. Java
 * picks the overload from the operand's static type.
 */
package arcade.simulator.plc;

public interface PlcOperandMapper<T> {
	T apply(PlcOperand.Void operand);
	T apply(PlcOperand.Namespace operand);
	T apply(PlcOperand.Label operand);
	T apply(PlcOperand.Int operand);
	T apply(PlcOperand.AbstractValueOp operand);
	T apply(PlcOperand.StringOp operand);
	T apply(PlcOperand.Real operand);
	T apply(PlcOperand.Structured operand);
	T apply(PlcOperand.Struct operand);
	T apply(PlcOperand.FunctionBlock operand);
	T apply(PlcOperand.Array operand);
	T apply(PlcOperand.VarRef operand);
	T apply(PlcOperand.NegatedVar operand);
	T apply(PlcOperand.Reference operand);
	T apply(PlcOperand.Expression1 operand);
	T apply(PlcOperand.Expression2 operand);
	T apply(PlcOperand.IntCast intCast);
	T apply(PlcOperand.RefAddr operand);
	T apply(PlcOperand.Nullptr operand);
	/**
	 * The JustType and LocalSymbol overloads have no counterpart in PlcOperandVisitor.
	 */
	T apply(PlcOperand.JustType plcJustType);
	T apply(PlcOperand.LocalSymbol localSymbol);
}
