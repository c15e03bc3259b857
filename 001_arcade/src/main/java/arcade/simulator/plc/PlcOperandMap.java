/*
 * Rebuilds an operand tree while leaving its content unchanged. Leaf operands come back as the
 * same instance. The three composite kinds (Expression1, Expression2, IntCast) are rebuilt from
 * their children, each mapped through map(this), keeping the operator, type and source position.
 * Overriding a single apply method therefore rewrites that kind wherever it appears under those
 * composites. Other wrapping kinds, such as Structured, Array or Reference, are returned
 * untouched, so their insides are not traversed.
 */
package arcade.simulator.plc;

public class PlcOperandMap implements PlcOperandMapper<PlcOperand> {
    /**
     * Returning the same object means unchanged leaves are shared between the old tree and the new
     * one.
     */
    @Override
    public PlcOperand apply(PlcOperand.Void operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Namespace operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Label operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Int operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.AbstractValueOp operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.StringOp operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Real operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Structured operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Struct operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.FunctionBlock operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Array operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.VarRef operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.NegatedVar operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Reference operand) {
        return operand;
    }

    /**
     * A new node is built even when the child comes back unchanged. Expression1 takes its position
     * before its type.
     */
    @Override
    public PlcOperand apply(PlcOperand.Expression1 operand) {
        return new PlcOperand.Expression1(operand.getOperator(), operand.getOperand().map(this),
                operand.getSourcePosition(), operand.getType());
    }

    @Override
    public PlcOperand apply(PlcOperand.Expression2 operand) {
        return new PlcOperand.Expression2(operand.getLeftOperand().map(this),
                operand.getOperator(), operand.getRightOperand().map(this), operand.getType(), operand.getSourcePosition());
    }

    @Override
    public PlcOperand apply(PlcOperand.IntCast intCast) {
        return new PlcOperand.IntCast(intCast.getOperand().map(this),
                intCast.getType(), intCast.getSourcePosition());
    }

    @Override
    public PlcOperand apply(PlcOperand.RefAddr operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.Nullptr operand) {
        return operand;
    }

    @Override
    public PlcOperand apply(PlcOperand.JustType plcJustType) {
        return plcJustType;
    }

    @Override
    public PlcOperand apply(PlcOperand.LocalSymbol localSymbol) {
        return localSymbol;
    }
}
