/*
 * Transition whose priority is pinned to one of two extremes: min gives priority 0 and max gives
 * Integer.MAX_VALUE - 1.
 */
package arcade.modelchecker.spamc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("transition")
public class SpaGlobalConnection extends SpaConnection {

    private boolean min;

    private boolean max;

    public SpaGlobalConnection(final AbstractSpaNode sourceNode, final AbstractSpaNode targetNode) {
        super(sourceNode, targetNode);
        
        setPriority(0);
        setMin(true);
    }

    public boolean isMin() {
        return min;
    }

    /**
     * min and max always stay opposite; setting either recomputes the priority and fires change
     * events for both properties.
     */
    public void setMin(final boolean min) {
        this.min = min;
        this.max = !min;
        
        setPriority(min ? 0 : Integer.MAX_VALUE - 1);
        firePropertyChange("min");
        firePropertyChange("max");
    }

    public boolean isMax() {
        return max;
    }

    public void setMax(final boolean max) {
        this.max = max;
        this.min = !max;
        
        setPriority(max ? Integer.MAX_VALUE - 1 : 0);
        firePropertyChange("max");
        firePropertyChange("min");
    }
}
