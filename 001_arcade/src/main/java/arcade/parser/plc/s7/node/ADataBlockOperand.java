/*
 * Operand node wrapping one TOperandDataBlock token in the syntax tree. Its setter is the single
 * path for attaching the token and keeps the token's parent link pointing at whichever node holds
 * it; clone, toString and the child-removal hooks all work through that one field.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class ADataBlockOperand extends POperand
{
    private TOperandDataBlock _operandDataBlock_;

    public ADataBlockOperand()
    {
        // Constructor
    }

    public ADataBlockOperand(
        @SuppressWarnings("hiding") TOperandDataBlock _operandDataBlock_)
    {
        // Constructor
        setOperandDataBlock(_operandDataBlock_);

    }

    @Override
    public Object clone()
    {
        return new ADataBlockOperand(
            cloneNode(this._operandDataBlock_));
    }

    /**
     * Casts to Analysis and calls caseADataBlockOperand; passing a Switch that is not an Analysis
     * throws ClassCastException.
     */
    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseADataBlockOperand(this);
    }

    public TOperandDataBlock getOperandDataBlock()
    {
        return this._operandDataBlock_;
    }

    /**
     * Detaching the token from its old parent before linking it here keeps it from being listed as
     * a child of two nodes at once.
     */
    public void setOperandDataBlock(TOperandDataBlock node)
    {
        if(this._operandDataBlock_ != null)
        {
            this._operandDataBlock_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._operandDataBlock_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._operandDataBlock_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._operandDataBlock_ == child)
        {
            this._operandDataBlock_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * The cast fails with ClassCastException if the replacement is not a TOperandDataBlock.
     */
    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._operandDataBlock_ == oldChild)
        {
            setOperandDataBlock((TOperandDataBlock) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
