/*
 * Syntax tree node that holds one TXor keyword token as a keyword function. The setter keeps
 * parent links consistent. Cloning copies the child through cloneNode. apply passes the node to
 * caseAXorKeywordFunction, so the switch must be an Analysis or the cast fails.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

@SuppressWarnings("nls")
public final class AXorKeywordFunction extends PKeywordFunction
{
    private TXor _keyword_;

    public AXorKeywordFunction()
    {
    }

    public AXorKeywordFunction(
        TXor _keyword_)
    {
        setKeyword(_keyword_);
    }

    @Override
    public Object clone()
    {
        return new AXorKeywordFunction(
            cloneNode(this._keyword_));
    }

    @Override
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAXorKeywordFunction(this);
    }

    public TXor getKeyword()
    {
        return this._keyword_;
    }

    public void setKeyword(TXor node)
    {
        // The outgoing child has its parent link cleared before it is replaced.
        if(this._keyword_ != null)
        {
            this._keyword_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                // Detaching the node from its former parent stops one token from sitting in two
                // trees at once.
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._keyword_ = node;
    }

    @Override
    public String toString()
    {
        return ""
            + toString(this._keyword_);
    }

    @Override
    void removeChild(Node child)
    {
        if(this._keyword_ == child)
        {
            this._keyword_ = null;
            return;
        }

        // Reached when the given node is not the current keyword; a null child matches only while
        // the slot is already empty.
        throw new RuntimeException("Not a child.");
    }

    @Override
    void replaceChild(Node oldChild, Node newChild)
    {
        if(this._keyword_ == oldChild)
        {
            setKeyword((TXor) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
