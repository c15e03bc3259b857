package arcade.modelchecker.spamc;

/**
 * Extends the existing SpaNode-class by an attribute to track the usage of this Node during
 * unrolling.
 */
public class AnnotatedSpaNode extends SpaNode {

    /** Collect all unused states with unfulfilled invariants. */
    private boolean unused = false;


    /**
     * Defaults to false here, whereas the hierarchical copy starts unused.
     */
    public void setUnused(boolean unused) {
        this.unused = unused;
    }

    public boolean isUnused() {
        return unused;
    }
}
