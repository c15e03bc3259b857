package arcade.util;

import java.beans.PropertyChangeListener;

/**
 * An object whose property changes can be observed by registered listeners.
 */
public interface BeanInterface {
    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
