/*
 * Holds one node of a displayable formula tree: a label, tooltip text and formula id, plus links
 * to its parent and its children. Children are attached through addChild, which also sets the
 * child's parent link, so walking down and walking back up reach the same nodes.
 */
package arcade.parser.ctl.parsetree;

import arcade.util.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

public class FormulaTreeNode extends AbstractModelObject {
    private String label;
    private String tooltipText;
    private int formulaId;

    private FormulaTreeNode parent;
    private List<FormulaTreeNode> children;

    public FormulaTreeNode(String label, String tooltipText, int formulaId) {
        this.children = new ArrayList<>();
        this.label = label;
        this.tooltipText = tooltipText;
        this.formulaId = formulaId;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltipText() {
        return tooltipText;
    }

    public int getFormulaId() {
        return formulaId;
    }

    /**
     * Appends the child and points its parent at this node. Adding one node to a second parent
     * leaves it listed under both, but it then reports only the latest as its parent.
     */
    public void addChild(FormulaTreeNode child) {
        children.add(child);
        child.setParent(this);
    }

    private void setParent(FormulaTreeNode parent) {
        this.parent = parent;
    }

    public FormulaTreeNode getParent() {
        return parent;
    }

    /**
     * Returns the live list, so changes made through it bypass addChild and set no parent links.
     */
    public List<FormulaTreeNode> getChildren() {
        return children;
    }

    public boolean getHasChildren() {
        if (children.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * Prints this label after the prefix, then recurses with a tab prepended, so a node N levels
     * below the first call is indented by N extra tabs.
     */
    public void debugPrintRecursive(String prefix) {
        System.out.println(prefix + getLabel());
        for (FormulaTreeNode n : getChildren()) {
            n.debugPrintRecursive("\t" + prefix);
        }
    }
}
