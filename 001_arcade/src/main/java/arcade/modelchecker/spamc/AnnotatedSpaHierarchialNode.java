package arcade.modelchecker.spamc;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the existing SpaHierarchicalNode-class by an attribute to track the usage of this Node
 * during unrolling.
 */
public class AnnotatedSpaHierarchialNode extends SpaHierarchicalNode {

    /** Collect all unused states with unfulfilled invariants. */
    private boolean unused = false;



    /**
     * Extended copy-constructor to include unused-attribute.
     *
     * @param toCopy the hierarchical node to copy
     */
    public AnnotatedSpaHierarchialNode(SpaHierarchicalNode toCopy) {
        // A copied node starts out unused and must be marked used explicitly.
        setUnused(true);
        setSize(toCopy.getWidth(), toCopy.getHeight());
        setLocation(toCopy.getX(), toCopy.getY());
        setIsAccepting(toCopy.isIsAccepting());
        setIsActive(toCopy.isIsActive());
        setIsAlarmState(toCopy.isIsAlarmState());
        setFormula(toCopy.getFormula());
        setDiagCode(toCopy.getDiagCode());
        // The copy is hierarchical whatever the source says.
        setHierarchical(true);

        for (Character c : toCopy.getMappings().keySet()) {
            List<Character> chars = toCopy.getMappings().get(c);
            List<Character> copyChars = new ArrayList<>();
            // The mapping lists are rebuilt, so changing the copy's mappings leaves toCopy
            // untouched.
            chars.forEach(c2 -> copyChars.add(Character.valueOf(c2)));
            getMappingsMap().put(c.charValue(), copyChars);
        }

        toCopy.getChildFormulas().entrySet().stream().forEach(e -> getChildFormulas().put(new String(e.getKey()), new String(e.getValue())));
        setKey(toCopy.getKey());
        // toCopy must have a non-null value, or the String constructor throws.
        setValue(new String(toCopy.getValue()));

        // Keys are new strings; values are stored exactly as getIdMap().get returns them.
        toCopy.getIdMap().keySet().forEach(s -> getIdMap().put(new String(s), toCopy.getIdMap().get(s)));
    }

    public void setUnused(boolean unused) {
        this.unused = unused;
    }

    public boolean isUnused() {
        return this.unused;
    }
}
