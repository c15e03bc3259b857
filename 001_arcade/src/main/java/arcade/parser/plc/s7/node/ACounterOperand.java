/*
 * POperand alternative whose only child is a TOperandCounter token. The child is linked through
 * setOperandCounter, visitors enter via apply with an Analysis, and removeChild and replaceChild
 * serve a child's parent when that child is moved or swapped.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class ACounterOperand extends POperand
{
    private TOperandCounter _operandCounter_;

    public ACounterOperand()
    {
        // Constructor
    }

    public ACounterOperand(
        @SuppressWarnings("hiding") TOperandCounter _operandCounter_)
    {
        // Constructor
        setOperandCounter(_operandCounter_);

    }

    /**
     * Builds the copy through the one-argument constructor so the cloned token is attached by the
     * setter.
     */
    @Override
    public Object clone()
    {
        return new ACounterOperand(
            cloneNode(this._operandCounter_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseACounterOperand(this);
    }

    public TOperandCounter getOperandCounter()
    {
        return this._operandCounter_;
    }

    /**
     * A null argument clears the slot and the old token's parent; a non-null token is taken from
     * its previous parent before being linked here.
     */
    public void setOperandCounter(TOperandCounter node)
    {
        if(this._operandCounter_ != null)
        {
            this._operandCounter_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._operandCounter_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._operandCounter_);
    }

    /**
     * Clears only the field and leaves the token's parent untouched, since the setter that
     * triggered this call reassigns it.
     */
    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._operandCounter_ == child)
        {
            this._operandCounter_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._operandCounter_ == oldChild)
        {
            setOperandCounter((TOperandCounter) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
