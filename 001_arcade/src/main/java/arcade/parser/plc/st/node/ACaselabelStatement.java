/*
 * Statement node holding one case element, a CASE branch label as it appears among ordinary
 * statements before the CASE body is regrouped. SwitchRewriter turns it into a rewritten case
 * element inside a CASE, or into a label statement outside one. The setter and the child methods
 * follow the same single-parent linking as the other node classes.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

public final class ACaselabelStatement extends PStatement
{
    private PCaseElement _caseElement_;

    public ACaselabelStatement()
    {
        // Constructor
    }

    public ACaselabelStatement(
        PCaseElement _caseElement_)
    {
        // Constructor
        setCaseElement(_caseElement_);

    }

    public Object clone()
    {
        return new ACaselabelStatement(
            cloneNode(this._caseElement_));
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseACaselabelStatement(this);
    }

    public PCaseElement getCaseElement()
    {
        return this._caseElement_;
    }

    /**
     * The element is taken out of any previous parent first, so it is never linked under two
     * statements.
     */
    public void setCaseElement(PCaseElement node)
    {
        if(this._caseElement_ != null)
        {
            this._caseElement_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this._caseElement_ = node;
    }

    public String toString()
    {
        return ""
            + toString(this._caseElement_);
    }

    void removeChild(Node child)
    {
        // Remove child
        if(this._caseElement_ == child)
        {
            this._caseElement_ = null;
            return;
        }

        // Any node other than the held case element is rejected.
        throw new RuntimeException("Not a child.");
    }

    void replaceChild(Node oldChild, Node newChild)
    {
        // Replace child
        if(this._caseElement_ == oldChild)
        {
            setCaseElement((PCaseElement) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
