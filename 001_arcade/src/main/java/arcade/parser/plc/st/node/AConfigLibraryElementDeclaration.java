/*
 * Syntax tree node for a configuration variable section that holds only its opening TVarConfig
 * token and its TEndvar token, with no other children. Each setter detaches the current token and
 * removes the new one from its previous parent before linking it, so a token has one parent at a
 * time. clone copies both tokens through cloneNode, and toString joins their text in source order.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

public final class AConfigLibraryElementDeclaration extends PLibraryElementDeclaration
{
    private TVarConfig _varConfig_;
    private TEndvar _endvar_;

    public AConfigLibraryElementDeclaration()
    {
        // Constructor
    }

    public AConfigLibraryElementDeclaration(
        TVarConfig _varConfig_,
        TEndvar _endvar_)
    {
        // Constructor
        setVarConfig(_varConfig_);

        setEndvar(_endvar_);

    }

    public Object clone()
    {
        return new AConfigLibraryElementDeclaration(
            cloneNode(this._varConfig_),
            cloneNode(this._endvar_));
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAConfigLibraryElementDeclaration(this);
    }

    public TVarConfig getVarConfig()
    {
        return this._varConfig_;
    }

    /**
     * Null leaves the slot empty; the old token stays alive but loses its parent link.
     */
    public void setVarConfig(TVarConfig node)
    {
        if(this._varConfig_ != null)
        {
            this._varConfig_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._varConfig_ = node;
    }

    public TEndvar getEndvar()
    {
        return this._endvar_;
    }

    /**
     * Same linking steps as setVarConfig, for the closing token.
     */
    public void setEndvar(TEndvar node)
    {
        if(this._endvar_ != null)
        {
            this._endvar_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._endvar_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._varConfig_)
            + toString(this._endvar_);
    }

    /**
     * Matches by identity, checking the opening token before the closing one; only the slot is
     * cleared, and the caller sets the child's new parent.
     */
    void removeChild(Node child)
    {
        // Remove child
        if(this._varConfig_ == child)
        {
            this._varConfig_ = null;
            return;
        }

        if(this._endvar_ == child)
        {
            this._endvar_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Goes through the setters, so the replacement also leaves its previous parent.
     */
    void replaceChild(Node oldChild, Node newChild)
    {
        // Replace child
        if(this._varConfig_ == oldChild)
        {
            setVarConfig((TVarConfig) newChild);
            return;
        }

        if(this._endvar_ == oldChild)
        {
            setEndvar((TEndvar) newChild);
            return;
        }

        // Reached when oldChild is neither token.
        throw new RuntimeException("Not a child.");
    }
}
