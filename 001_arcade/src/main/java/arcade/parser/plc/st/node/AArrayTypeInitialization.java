/*
 * Syntax tree node for an array initialisation built as a chain: one initial element, then the
 * rest, which is itself a PTypeInitialization and so may be another node of this kind. Both
 * setters detach the previous child and pull the new one out of its old parent before linking it
 * here. clone copies both parts, toString joins their text in order, and removeChild and
 * replaceChild match by identity, checking the initial element before the rest.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

public final class AArrayTypeInitialization extends PTypeInitialization
{
    private PArrayInitialElement _initialElement_;
    private PTypeInitialization _rest_;

    public AArrayTypeInitialization()
    {
        // Constructor
    }

    public AArrayTypeInitialization(
        PArrayInitialElement _initialElement_,
        PTypeInitialization _rest_)
    {
        // Constructor
        setInitialElement(_initialElement_);

        setRest(_rest_);

    }

    public Object clone()
    {
        return new AArrayTypeInitialization(
            cloneNode(this._initialElement_),
            cloneNode(this._rest_));
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAArrayTypeInitialization(this);
    }

    public PArrayInitialElement getInitialElement()
    {
        return this._initialElement_;
    }

    /**
     * Null empties the slot; the previous child keeps existing but no longer has a parent.
     */
    public void setInitialElement(PArrayInitialElement node)
    {
        if(this._initialElement_ != null)
        {
            this._initialElement_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._initialElement_ = node;
    }

    public PTypeInitialization getRest()
    {
        return this._rest_;
    }

    /**
     * The same detach-then-adopt steps as setInitialElement, applied to the tail of the chain.
     */
    public void setRest(PTypeInitialization node)
    {
        if(this._rest_ != null)
        {
            this._rest_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._rest_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._initialElement_)
            + toString(this._rest_);
    }

    void removeChild(Node child)
    {
        // Remove child
        if(this._initialElement_ == child)
        {
            this._initialElement_ = null;
            return;
        }

        if(this._rest_ == child)
        {
            this._rest_ = null;
            return;
        }

        // Reached when the given node is neither child, for example after it was already removed.
        throw new RuntimeException("Not a child.");
    }

    void replaceChild(Node oldChild, Node newChild)
    {
        // Replace child
        if(this._initialElement_ == oldChild)
        {
            setInitialElement((PArrayInitialElement) newChild);
            return;
        }

        if(this._rest_ == oldChild)
        {
            setRest((PTypeInitialization) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
