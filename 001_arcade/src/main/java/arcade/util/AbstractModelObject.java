/*
 * Gives model objects lazily created property-change listeners and a way to batch notifications. A
 * subclass calls firePropertyChange after each change; between queuePropertyChanges and the
 * matching fireQueuedPropertyChanges, names are collected instead of sent, then each distinct name
 * is sent once. Events carry null old and new values, so listeners must read the property again.
 */
package arcade.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractModelObject implements BeanInterface {
    /**
     * Created on first use. This field and the two below are transient, so serialization skips the
     * listeners and any open batch.
     */
    private transient PropertyChangeSupport propertyChangeSupport = null;
    private transient int queueCounter = 0;
    /**
     * A set, so a property changed several times in one batch produces one event; the order of the
     * batched events is not fixed.
     */
    private transient Set<String> changeQueue = null;

    private PropertyChangeSupport getPropertyChangeSupport() {
        if (this.propertyChangeSupport == null) {
            this.propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return this.propertyChangeSupport;
    }

    private Set<String> getChangeQueue() {
        if (this.changeQueue == null) {
            this.changeQueue = new HashSet<String>();
        }
        return this.changeQueue;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        this.getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        this.getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName) {
        if (this.queueCounter == 0) {
            // fast path
            this.getPropertyChangeSupport().firePropertyChange(propertyName, null, null);
        } else {
            // slow path - queue
            this.getChangeQueue().add(propertyName);
        }
    }

    protected void queuePropertyChanges() {
        this.queueCounter++;
    }

    protected void fireQueuedPropertyChanges() {
        this.queueCounter--;
        // Only the call that brings the count back to zero sends events, so nested batches deliver
        // nothing until the outermost one closes; each call must match an earlier
        // queuePropertyChanges.
        if (this.queueCounter == 0) {
            Set<String> currentQueuedChanges = this.getChangeQueue();
            // The set is detached before sending, so a listener that opens a new batch while
            // handling an event fills a fresh set, not the one being iterated.
            this.changeQueue = null;
            // let the queue be garbage collected
            // send the changes
            for (String propertyName: currentQueuedChanges) {
                this.getPropertyChangeSupport().
                firePropertyChange(propertyName, null, null);
            }
        }
    }
}
