/*
 * Syntax tree node for a compare instruction line made of four children held in a fixed order: a
 * PLabelPrefix, a TCompareInstruction token, a TSc token and a TLineEnd token. Every setter keeps
 * each child's parent link in step with the field that holds it, and removeChild and replaceChild
 * are the hooks a parent uses while a child is moved. toString joins the four children in that
 * same order, and apply dispatches to the matching Analysis case.
 */
package arcade.parser.plc.s7.node;

import arcade.parser.plc.s7.analysis.Analysis;

@SuppressWarnings("nls")
public final class ACompareInstruction extends PInstruction
{
    private PLabelPrefix _labelPrefix_;
    private TCompareInstruction _compareInstruction_;
    private TSc _sc_;
    private TLineEnd _lineEnd_;

    public ACompareInstruction()
    {
        // Constructor
    }

    /**
     * Setters run in field order, so a node passed for two slots ends up only in the later one:
     * passing X as both label prefix and sc first stores X as label prefix, then setSc finds this
     * node as X's parent, calls removeChild which nulls the label prefix, and stores X as sc.
     */
    public ACompareInstruction(
        @SuppressWarnings("hiding") PLabelPrefix _labelPrefix_,
        @SuppressWarnings("hiding") TCompareInstruction _compareInstruction_,
        @SuppressWarnings("hiding") TSc _sc_,
        @SuppressWarnings("hiding") TLineEnd _lineEnd_)
    {
        // Constructor
        setLabelPrefix(_labelPrefix_);

        setCompareInstruction(_compareInstruction_);

        setSc(_sc_);

        setLineEnd(_lineEnd_);

    }

    @Override
    public Object clone()
    {
        return new ACompareInstruction(
            cloneNode(this._labelPrefix_),
            cloneNode(this._compareInstruction_),
            cloneNode(this._sc_),
            cloneNode(this._lineEnd_));
    }

    /**
     * The cast means apply only works with a Switch that is also an Analysis; any other Switch
     * raises ClassCastException.
     */
    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseACompareInstruction(this);
    }

    public PLabelPrefix getLabelPrefix()
    {
        return this._labelPrefix_;
    }

    /**
     * Clears the old prefix's parent before adopting the new one, and asks a new prefix's current
     * parent to give it up first.
     */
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

    public TCompareInstruction getCompareInstruction()
    {
        return this._compareInstruction_;
    }

    public void setCompareInstruction(TCompareInstruction node)
    {
        if(this._compareInstruction_ != null)
        {
            this._compareInstruction_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._compareInstruction_ = node;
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
        return ""
            + toString(this._labelPrefix_)
            + toString(this._compareInstruction_)
            + toString(this._sc_)
            + toString(this._lineEnd_);
    }

    /**
     * Fields are compared by identity in declaration order and only the field is cleared;
     * resetting the child's parent is left to the caller.
     */
    @Override
    void removeChild(@SuppressWarnings("unused") Node child)
    {
        // Remove child
        if(this._labelPrefix_ == child)
        {
            this._labelPrefix_ = null;
            return;
        }

        if(this._compareInstruction_ == child)
        {
            this._compareInstruction_ = null;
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

        throw new RuntimeException("Not a child.");
    }

    /**
     * Delegates to the matching setter so the replacement gets its parent link set and is detached
     * from its old place; a replacement of the wrong type fails the cast with ClassCastException.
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

        if(this._compareInstruction_ == oldChild)
        {
            setCompareInstruction((TCompareInstruction) newChild);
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
