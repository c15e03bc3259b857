/*
 * Syntax tree node for a body that wraps one statement list. setStatementList keeps both sides of
 * the parent link in step: the old list loses its parent, and the new one leaves its previous
 * parent before joining this node. clone copies the list through cloneNode.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

public final class ABody extends PBody
{
    private PStatementList _statementList_;

    public ABody()
    {
        // Constructor
    }

    public ABody(
        PStatementList _statementList_)
    {
        // Constructor
        setStatementList(_statementList_);

    }

    public Object clone()
    {
        return new ABody(
            cloneNode(this._statementList_));
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseABody(this);
    }

    public PStatementList getStatementList()
    {
        return this._statementList_;
    }

    public void setStatementList(PStatementList node)
    {
        if(this._statementList_ != null)
        {
            this._statementList_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._statementList_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._statementList_);
    }

    /**
     * Called by another node's setter when the statement list moves there; only the slot is
     * cleared here.
     */
    void removeChild(Node child)
    {
        // Remove child
        if(this._statementList_ == child)
        {
            this._statementList_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    void replaceChild(Node oldChild, Node newChild)
    {
        // Replace child
        if(this._statementList_ == oldChild)
        {
            setStatementList((PStatementList) newChild);
            return;
        }

        // Any node other than the current statement list is rejected.
        throw new RuntimeException("Not a child.");
    }
}
