package arcade.modelchecker.spamc;

import arcade.util.model.AbstractDiagramConnection;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Serialized as "transition", the same alias SpaGlobalConnection uses.
 */
@XStreamAlias("transition")
public class SpaConnection extends AbstractDiagramConnection<AbstractSpaNode> {

    /**
     * The formula this transition is labeled with. Use TT for true.
     */
    private String formula = "TT";

    /**
     * The priority of the connection.
     */
    private int priority;

    public SpaConnection(final AbstractSpaNode sourceNode, final AbstractSpaNode targetNode) {
        super(sourceNode, targetNode);
    }

    /**
     * Called by XStream after deserialization. Resetting the flag makes connect() register with
     * both endpoints again; a restored true value would make it a no-op.
     */
    private Object readResolve() {
        isConnected = false;
        connect();
        return this;
    }

    /**
     * @return the connection's formula.
     */
    public String getFormula() {
        return formula;
    }

    /**
     * Sets a new formula for the connection.
     * 
     * @param formula
     *            the new formula.
     */
    public void setFormula(final String formula) {
        this.formula = formula;

        // Listeners match on this property name string.
        firePropertyChange("transitionFormula");
    }

    /**
     * @return the connection's priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets a new priority for the connection.
     * 
     * @param priority
     *            the new priority.
     */
    public void setPriority(final int priority) {
        this.priority = priority;

        firePropertyChange("priority");
    }

    /**
     * Called when the global priority list changed. Fires the global-priorities
     * property change event.
     */
    public void globalPrioritiesUpdated() {
        firePropertyChange("priorities-global");
    }

    @Override
    public void connect() {
        // Guarded so repeated calls do not add the connection to the endpoints twice.
        if (!isConnected) {
            source.addSourceConnection(this);
            target.addTargetConnection(this);
            isConnected = true;
        }
    }

    @Override
    public void disconnect() {
        if (isConnected) {
            source.removeSourceConnection(this);
            target.removeTargetConnection(this);
            isConnected = false;
        }
    }
}
