/*
 * Syntax tree node for a keyword function made of one AND keyword token. setKeyword keeps parent
 * links consistent: the old token is detached, and the new one is removed from any previous parent
 * before being linked here. clone copies the token through cloneNode, and removeChild is what
 * another node's setter calls when it takes the token over.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

public final class AAndKeywordFunction extends PKeywordFunction
{
    private TAnd _keyword_;

    public AAndKeywordFunction()
    {
        // Constructor
    }

    public AAndKeywordFunction(
        TAnd _keyword_)
    {
        // Constructor
        setKeyword(_keyword_);

    }

    public Object clone()
    {
        return new AAndKeywordFunction(
            cloneNode(this._keyword_));
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAAndKeywordFunction(this);
    }

    public TAnd getKeyword()
    {
        return this._keyword_;
    }

    public void setKeyword(TAnd node)
    {
        if(this._keyword_ != null)
        {
            this._keyword_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._keyword_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._keyword_);
    }

    void removeChild(Node child)
    {
        // Remove child
        if(this._keyword_ == child)
        {
            this._keyword_ = null;
            return;
        }

        // Any node other than the current keyword is rejected.
        throw new RuntimeException("Not a child.");
    }

    void replaceChild(Node oldChild, Node newChild)
    {
        // Replace child
        if(this._keyword_ == oldChild)
        {
            setKeyword((TAnd) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
