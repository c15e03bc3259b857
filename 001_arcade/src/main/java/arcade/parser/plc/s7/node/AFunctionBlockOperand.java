/*
 * Operand node with one child, a TOperandFunctionBlock token. All attachment goes through
 * setOperandFunctionBlock, which clears the old token's parent, takes the new token from its
 * former parent and then links it here; clone, toString and the child hooks all read or write that
 * one field.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class AFunctionBlockOperand extends POperand
{
    private TOperandFunctionBlock _operandFunctionBlock_;

    public AFunctionBlockOperand()
    {
        // Constructor
    }

    public AFunctionBlockOperand(
        @SuppressWarnings("hiding") TOperandFunctionBlock _operandFunctionBlock_)
    {
        // Constructor
        setOperandFunctionBlock(_operandFunctionBlock_);

    }

    /**
     * The held token goes through cloneNode and the result is adopted by the new node's
     * constructor, leaving this node's child in place.
     */
    @Override
    public Object clone()
    {
        return new AFunctionBlockOperand(
            cloneNode(this._operandFunctionBlock_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAFunctionBlockOperand(this);
    }

    public TOperandFunctionBlock getOperandFunctionBlock()
    {
        return this._operandFunctionBlock_;
    }

    public void setOperandFunctionBlock(TOperandFunctionBlock node)
    {
        if(this._operandFunctionBlock_ != null)
        {
            this._operandFunctionBlock_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._operandFunctionBlock_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._operandFunctionBlock_);
    }

    /**
     * When the slot is empty, passing null matches and keeps it empty; any other non-matching node
     * reaches the exception.
     */
    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._operandFunctionBlock_ == child)
        {
            this._operandFunctionBlock_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Delegates to the setter so a node replaced from below still gets full parent handling.
     */
    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._operandFunctionBlock_ == oldChild)
        {
            setOperandFunctionBlock((TOperandFunctionBlock) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
