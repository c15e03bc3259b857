/*
 * Operand node holding one TOperandFunction token. setOperandFunction keeps the token's parent
 * link matched to this field, apply hands the node to Analysis.caseAFunctionOperand, and
 * removeChild and replaceChild let a move or swap made from another node update the field.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class AFunctionOperand extends POperand
{
    private TOperandFunction _operandFunction_;

    public AFunctionOperand()
    {
        // Constructor
    }

    public AFunctionOperand(
        @SuppressWarnings("hiding") TOperandFunction _operandFunction_)
    {
        // Constructor
        setOperandFunction(_operandFunction_);

    }

    @Override
    public Object clone()
    {
        return new AFunctionOperand(
            cloneNode(this._operandFunction_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAFunctionOperand(this);
    }

    public TOperandFunction getOperandFunction()
    {
        return this._operandFunction_;
    }

    /**
     * Example: setting token T that currently belongs to operand P first runs P.removeChild(T),
     * which nulls P's field, then marks this node as T's parent and stores it.
     */
    public void setOperandFunction(TOperandFunction node)
    {
        if(this._operandFunction_ != null)
        {
            this._operandFunction_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._operandFunction_ = node;
    }

    /**
     * Returns the helper toString of the single token, with nothing added around it.
     */
    @Override
    public String toString()
    {
        return ""
            + toString(this._operandFunction_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._operandFunction_ == child)
        {
            this._operandFunction_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * A replacement that is not a TOperandFunction fails the cast before the setter runs.
     */
    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._operandFunction_ == oldChild)
        {
            setOperandFunction((TOperandFunction) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
