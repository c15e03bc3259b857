/*
 * Literal node holding one TLiteralDecimal token as its only child. Attaching goes through
 * setLiteralDecimal, which updates parent links on both the old and new token, and toString yields
 * the token's text alone.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class ADecimalLiteral extends PLiteral
{
    private TLiteralDecimal _literalDecimal_;

    public ADecimalLiteral()
    {
        // Constructor
    }

    public ADecimalLiteral(
        @SuppressWarnings("hiding") TLiteralDecimal _literalDecimal_)
    {
        // Constructor
        setLiteralDecimal(_literalDecimal_);

    }

    /**
     * The new node is built around cloneNode's result, so the copy's setter adopts that result
     * instead of taking the token away from this node.
     */
    @Override
    public Object clone()
    {
        return new ADecimalLiteral(
            cloneNode(this._literalDecimal_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseADecimalLiteral(this);
    }

    public TLiteralDecimal getLiteralDecimal()
    {
        return this._literalDecimal_;
    }

    public void setLiteralDecimal(TLiteralDecimal node)
    {
        if(this._literalDecimal_ != null)
        {
            this._literalDecimal_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._literalDecimal_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._literalDecimal_);
    }

    /**
     * Identity comparison: an equal-looking but distinct token is not a child and triggers the
     * exception.
     */
    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._literalDecimal_ == child)
        {
            this._literalDecimal_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Like removeChild, this reports a non-child with a RuntimeException rather than ignoring it.
     */
    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._literalDecimal_ == oldChild)
        {
            setLiteralDecimal((TLiteralDecimal) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
