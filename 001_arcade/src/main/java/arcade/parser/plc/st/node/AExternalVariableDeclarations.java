/*
 * Syntax tree node for an external variable section: a list of modifier nodes followed by a list
 * of variable declarations. Both lists are final and owned by the node. The setters detach every
 * current element, clear the list, then adopt each new element after removing it from its old
 * parent, and the getters hand out the live lists. removeChild and replaceChild search the
 * modifiers first, then the declarations.
 */
package arcade.parser.plc.st.node;

import arcade.parser.plc.st.analysis.Analysis;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AExternalVariableDeclarations extends PVariableDeclarations
{
    private final LinkedList<PConstantOrRetainOrNonRetain> _modifier_ = new LinkedList<PConstantOrRetainOrNonRetain>();
    private final LinkedList<PVarDecl> _decl_ = new LinkedList<PVarDecl>();

    public AExternalVariableDeclarations()
    {
        // Constructor
    }

    /**
     * Elements arrive as List<?> and are cast one by one when adopted, so an element of the wrong
     * type fails with ClassCastException partway through.
     */
    public AExternalVariableDeclarations(
        List<?> _modifier_,
        List<?> _decl_)
    {
        // Constructor
        setModifier(_modifier_);

        setDecl(_decl_);

    }

    public Object clone()
    {
        return new AExternalVariableDeclarations(
            cloneList(this._modifier_),
            cloneList(this._decl_));
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAExternalVariableDeclarations(this);
    }

    public LinkedList<PConstantOrRetainOrNonRetain> getModifier()
    {
        return this._modifier_;
    }

    public void setModifier(List<?> list)
    {
        for(PConstantOrRetainOrNonRetain e : this._modifier_)
        {
            e.parent(null);
        }
        this._modifier_.clear();

        // Adopting an element first removes it from its old parent, for example from another
        // declarations node's list through that node's removeChild.
        for(Object obj_e : list)
        {
            PConstantOrRetainOrNonRetain e = (PConstantOrRetainOrNonRetain) obj_e;
            if(e.parent() != null)
            {
                e.parent().removeChild(e);
            }

            e.parent(this);
            this._modifier_.add(e);
        }
    }

    public LinkedList<PVarDecl> getDecl()
    {
        return this._decl_;
    }

    public void setDecl(List<?> list)
    {
        for(PVarDecl e : this._decl_)
        {
            e.parent(null);
        }
        this._decl_.clear();

        for(Object obj_e : list)
        {
            PVarDecl e = (PVarDecl) obj_e;
            if(e.parent() != null)
            {
                e.parent().removeChild(e);
            }

            e.parent(this);
            this._decl_.add(e);
        }
    }

    public String toString()
    {
        return ""
            + toString(this._modifier_)
            + toString(this._decl_);
    }

    /**
     * Removes only the first match; the child's parent link is left as it is, for the calling
     * setter to reset.
     */
    void removeChild(Node child)
    {
        // Remove child
        if(this._modifier_.remove(child))
        {
            return;
        }

        if(this._decl_.remove(child))
        {
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Identity search through both lists. A null newChild removes the old element instead of
     * replacing it, and in either case the old child loses its parent link. Unlike the setters,
     * this does not remove newChild from a previous parent.
     */
    void replaceChild(Node oldChild, Node newChild)
    {
        // Replace child
        {
            ListIterator<PConstantOrRetainOrNonRetain> i = this._modifier_.listIterator();
            while(i.hasNext())
            {
                if(i.next() == oldChild)
                {
                    if(newChild != null)
                    {
                        i.set((PConstantOrRetainOrNonRetain) newChild);
                        newChild.parent(this);
                        oldChild.parent(null);
                        return;
                    }

                    i.remove();
                    oldChild.parent(null);
                    return;
                }
            }
        }

        {
            ListIterator<PVarDecl> i = this._decl_.listIterator();
            while(i.hasNext())
            {
                if(i.next() == oldChild)
                {
                    if(newChild != null)
                    {
                        i.set((PVarDecl) newChild);
                        newChild.parent(this);
                        oldChild.parent(null);
                        return;
                    }

                    i.remove();
                    oldChild.parent(null);
                    return;
                }
            }
        }

        // Reached when oldChild is in neither list.
        throw new RuntimeException("Not a child.");
    }
}
