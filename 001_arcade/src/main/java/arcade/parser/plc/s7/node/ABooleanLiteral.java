/*
 * Wraps one TLiteralBoolean token as a PLiteral alternative in the syntax tree. The constructor
 * and setLiteralBoolean attach the token as this node's child, and visitors reach the node by
 * calling apply with an Analysis.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class ABooleanLiteral extends PLiteral
{
    private TLiteralBoolean _literalBoolean_;

    public ABooleanLiteral()
    {
        // Constructor
    }

    public ABooleanLiteral(
        @SuppressWarnings("hiding") TLiteralBoolean _literalBoolean_)
    {
        // Constructor
        setLiteralBoolean(_literalBoolean_);

    }

    /**
     * The copy receives a cloneNode result rather than the held token itself, so the original
     * keeps its child and the copy's setter adopts the new one.
     */
    @Override
    public Object clone()
    {
        return new ABooleanLiteral(
            cloneNode(this._literalBoolean_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseABooleanLiteral(this);
    }

    public TLiteralBoolean getLiteralBoolean()
    {
        return this._literalBoolean_;
    }

    /**
     * Passing the token already held is harmless: its parent is cleared first, so no removeChild
     * call happens, and it is attached again.
     */
    public void setLiteralBoolean(TLiteralBoolean node)
    {
        if(this._literalBoolean_ != null)
        {
            this._literalBoolean_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._literalBoolean_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._literalBoolean_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._literalBoolean_ == child)
        {
            this._literalBoolean_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._literalBoolean_ == oldChild)
        {
            setLiteralBoolean((TLiteralBoolean) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
