/*
 * Statement node for EXIT, holding only its keyword token. The setter moves the token under this
 * node, and SwitchRewriter collects the statement directly without visiting the token.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

public final class AExitStatement extends PStatement
{
    private TExit _exit_;

    public AExitStatement()
    {
        // Constructor
    }

    public AExitStatement(
        TExit _exit_)
    {
        // Constructor
        setExit(_exit_);

    }

    public Object clone()
    {
        return new AExitStatement(
            cloneNode(this._exit_));
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAExitStatement(this);
    }

    public TExit getExit()
    {
        return this._exit_;
    }

    /**
     * Detaches the old token and pulls the new one out of its previous parent, keeping one parent
     * per token.
     */
    public void setExit(TExit node)
    {
        if(this._exit_ != null)
        {
            this._exit_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._exit_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._exit_);
    }

    void removeChild(Node child)
    {
        // Remove child
        if(this._exit_ == child)
        {
            this._exit_ = null;
            return;
        }

        // Any node other than the held token is rejected.
        throw new RuntimeException("Not a child.");
    }

    void replaceChild(Node oldChild, Node newChild)
    {
        // Replace child
        if(this._exit_ == oldChild)
        {
            setExit((TExit) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
