/*
 * Tree node that wraps a single TLiteralBinary token as a PLiteral alternative. The setter keeps
 * parent links consistent, clone copies the child through cloneNode, apply hands the node to an
 * Analysis, and removeChild and replaceChild let the child be detached or swapped from below.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class ABinaryLiteral extends PLiteral
{
    private TLiteralBinary _literalBinary_;

    public ABinaryLiteral()
    {
        // Constructor
    }

    public ABinaryLiteral(
        @SuppressWarnings("hiding") TLiteralBinary _literalBinary_)
    {
        // Constructor
        setLiteralBinary(_literalBinary_);

    }

    @Override
    public Object clone()
    {
        return new ABinaryLiteral(
            cloneNode(this._literalBinary_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseABinaryLiteral(this);
    }

    public TLiteralBinary getLiteralBinary()
    {
        return this._literalBinary_;
    }

    /**
     * Clears the old child's parent first, then pulls the new token out of its previous parent so
     * one token never sits under two nodes; null simply empties the slot.
     */
    public void setLiteralBinary(TLiteralBinary node)
    {
        if(this._literalBinary_ != null)
        {
            this._literalBinary_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._literalBinary_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._literalBinary_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._literalBinary_ == child)
        {
            this._literalBinary_ = null;
            return;
        }

        // Reached when the node asked to be removed is not the held token, compared by identity.
        throw new RuntimeException("Not a child.");
    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._literalBinary_ == oldChild)
        {
            setLiteralBinary((TLiteralBinary) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
