/*
 * PLogicBlock alternative that holds a single PFunctionBlock subtree as its child. The setter
 * transfers the subtree from any previous parent and links it here, clone copies the subtree
 * through cloneNode, and apply passes this node to Analysis.caseAFbLogicBlock.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class AFbLogicBlock extends PLogicBlock
{
    private PFunctionBlock _functionBlock_;

    public AFbLogicBlock()
    {
        // Constructor
    }

    public AFbLogicBlock(
        @SuppressWarnings("hiding") PFunctionBlock _functionBlock_)
    {
        // Constructor
        setFunctionBlock(_functionBlock_);

    }

    @Override
    public Object clone()
    {
        return new AFbLogicBlock(
            cloneNode(this._functionBlock_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAFbLogicBlock(this);
    }

    public PFunctionBlock getFunctionBlock()
    {
        return this._functionBlock_;
    }

    /**
     * The child here is a PFunctionBlock subtree rather than a token, and only its top node's
     * parent link is changed when it moves.
     */
    public void setFunctionBlock(PFunctionBlock node)
    {
        if(this._functionBlock_ != null)
        {
            this._functionBlock_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._functionBlock_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._functionBlock_);
    }

    /**
     * Nulls the field when the given node is the held function block; the removed child's parent
     * is reset by the caller, not here.
     */
    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._functionBlock_ == child)
        {
            this._functionBlock_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._functionBlock_ == oldChild)
        {
            setFunctionBlock((PFunctionBlock) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
