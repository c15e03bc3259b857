/*
 * Counterpart of PlcOperandMapper with no result: one void visit overload for each operand kind.
 * The caller acts through side effects.
 */
package arcade.simulator.plc;

public interface PlcOperandVisitor {

	void visit(PlcOperand.Void operand);

	void visit(PlcOperand.Namespace operand);

	void visit(PlcOperand.Label operand);

	void visit(PlcOperand.Int operand);

	void visit(PlcOperand.AbstractValueOp operand);

	void visit(PlcOperand.StringOp operand);

	void visit(PlcOperand.Real operand);

	void visit(PlcOperand.Structured operand);

	void visit(PlcOperand.Struct operand);

	void visit(PlcOperand.FunctionBlock operand);

	void visit(PlcOperand.Array operand);

	void visit(PlcOperand.VarRef operand);

	void visit(PlcOperand.NegatedVar operand);

	void visit(PlcOperand.Reference operand);

	void visit(PlcOperand.Expression1 operand);

	void visit(PlcOperand.Expression2 operand);

	void visit(PlcOperand.IntCast operand);

    /**
     * There is no visit for JustType or LocalSymbol, so a visitor cannot be called directly with
     * those kinds.
     */
    void visit(PlcOperand.RefAddr operand);

    void visit(PlcOperand.Nullptr operand);
}
