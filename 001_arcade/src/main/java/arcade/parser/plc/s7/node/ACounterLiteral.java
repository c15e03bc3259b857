/*
 * Single-child literal node holding a TLiteralCounter token. The setter moves the token out of any
 * former parent before adopting it, clone rebuilds the node around a cloneNode copy, and toString
 * reports just the token's text.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class ACounterLiteral extends PLiteral
{
    private TLiteralCounter _literalCounter_;

    public ACounterLiteral()
    {
        // Constructor
    }

    public ACounterLiteral(
        @SuppressWarnings("hiding") TLiteralCounter _literalCounter_)
    {
        // Constructor
        setLiteralCounter(_literalCounter_);

    }

    @Override
    public Object clone()
    {
        return new ACounterLiteral(
            cloneNode(this._literalCounter_));
    }

    /**
     * Dispatch needs an Analysis; the Switch is cast before caseACounterLiteral is called.
     */
    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseACounterLiteral(this);
    }

    public TLiteralCounter getLiteralCounter()
    {
        return this._literalCounter_;
    }

    /**
     * Example: moving a token from literal A to literal B calls A.removeChild, which nulls A's
     * field, then points the token's parent at B.
     */
    public void setLiteralCounter(TLiteralCounter node)
    {
        if(this._literalCounter_ != null)
        {
            this._literalCounter_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._literalCounter_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._literalCounter_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._literalCounter_ == child)
        {
            this._literalCounter_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Routes through setLiteralCounter so the new token is adopted with the same parent handling
     * as a direct set.
     */
    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._literalCounter_ == oldChild)
        {
            setLiteralCounter((TLiteralCounter) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
