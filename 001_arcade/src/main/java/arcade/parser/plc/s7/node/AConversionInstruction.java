/*
 * Syntax tree node for a conversion instruction line with four children: a PLabelPrefix, a
 * TConversionInstruction token, a TSc token and a TLineEnd token. Children enter only through the
 * setters, which move a node out of any previous parent and point its parent link here;
 * removeChild and replaceChild answer calls that come back from those setters on other nodes.
 * clone copies all four children and toString concatenates their text in declaration order.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class AConversionInstruction extends PInstruction
{
    private PLabelPrefix _labelPrefix_;
    private TConversionInstruction _conversionInstruction_;
    private TSc _sc_;
    private TLineEnd _lineEnd_;

    public AConversionInstruction()
    {
        // Constructor
    }

    public AConversionInstruction(
        @SuppressWarnings("hiding") PLabelPrefix _labelPrefix_,
        @SuppressWarnings("hiding") TConversionInstruction _conversionInstruction_,
        @SuppressWarnings("hiding") TSc _sc_,
        @SuppressWarnings("hiding") TLineEnd _lineEnd_)
    {
        // Constructor
        setLabelPrefix(_labelPrefix_);

        setConversionInstruction(_conversionInstruction_);

        setSc(_sc_);

        setLineEnd(_lineEnd_);

    }

    /**
     * Each child goes through cloneNode before the constructor's setters attach it, so the copy is
     * built from cloneNode results instead of the original's children.
     */
    @Override
    public Object clone()
    {
        return new AConversionInstruction(
            cloneNode(this._labelPrefix_),
            cloneNode(this._conversionInstruction_),
            cloneNode(this._sc_),
            cloneNode(this._lineEnd_));
    }

    /**
     * Visitors see this node only through Analysis.caseAConversionInstruction, reached by this
     * cast.
     */
    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAConversionInstruction(this);
    }

    public PLabelPrefix getLabelPrefix()
    {
        return this._labelPrefix_;
    }

    public void setLabelPrefix(PLabelPrefix node)
    {
        if(this._labelPrefix_ != null)
        {
            this._labelPrefix_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._labelPrefix_ = node;
    }

    public TConversionInstruction getConversionInstruction()
    {
        return this._conversionInstruction_;
    }

    /**
     * With null this empties the slot and clears the old token's parent; with a token owned
     * elsewhere, that owner's removeChild runs before the token is claimed here.
     */
    public void setConversionInstruction(TConversionInstruction node)
    {
        if(this._conversionInstruction_ != null)
        {
            this._conversionInstruction_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._conversionInstruction_ = node;
    }

    public TSc getSc()
    {
        return this._sc_;
    }

    public void setSc(TSc node)
    {
        if(this._sc_ != null)
        {
            this._sc_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._sc_ = node;
    }

    public TLineEnd getLineEnd()
    {
        return this._lineEnd_;
    }

    /**
     * The old child's parent is cleared before the new node is adopted; done the other way round,
     * setting the token already held would leave it with no parent.
     */
    public void setLineEnd(TLineEnd node)
    {
        if(this._lineEnd_ != null)
        {
            this._lineEnd_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._lineEnd_ = node;
    }

    @Override
    public String toString()
    {
        // Text is joined in field order: label prefix, instruction, sc, line end.
        return ""
            + toString(this._labelPrefix_)
            + toString(this._conversionInstruction_)
            + toString(this._sc_)
            + toString(this._lineEnd_);
    }

    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._labelPrefix_ == child)
        {
            this._labelPrefix_ = null;
            return;
        }

        if(this._conversionInstruction_ == child)
        {
            this._conversionInstruction_ = null;
            return;
        }

        if(this._sc_ == child)
        {
            this._sc_ = null;
            return;
        }

        if(this._lineEnd_ == child)
        {
            this._lineEnd_ = null;
            return;
        }

        // Reached when none of the four fields holds the given node by identity.
        throw new RuntimeException("Not a child.");
    }

    /**
     * Only the first field holding oldChild is replaced; the setters stop one node from occupying
     * two fields, so at most one can match.
     */
    @Override
    void replaceChild(@SuppressWarnings("unused") Node oldChild, @SuppressWarnings("unused") Node newChild)
    {
        // Replace child
        if(this._labelPrefix_ == oldChild)
        {
            setLabelPrefix((PLabelPrefix) newChild);
            return;
        }

        if(this._conversionInstruction_ == oldChild)
        {
            setConversionInstruction((TConversionInstruction) newChild);
            return;
        }

        if(this._sc_ == oldChild)
        {
            setSc((TSc) newChild);
            return;
        }

        if(this._lineEnd_ == oldChild)
        {
            setLineEnd((TLineEnd) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
