package arcade.simulator.plc.errorlocalizationRef;

import arcade.simulator.plc.errorlocalizationRef.comparison.Neighbor;
import arcade.statespace.elements.State;

/**
 *  Base class to make analyses of different property logics work with a simple uniform interface.
 *
 * @param <T> the specification type, CtlSubformula for instance
 */
public abstract class ErrorLocLogicSupport<T>
{
    /**
     * Held for subclasses to evaluate in check. This base class does not read it.
     */
    protected T specification;
    public ErrorLocLogicSupport(T specification) {
        // Stored as given and never replaced.
        this.specification = specification;
    }

    /**
     * Checks if the actual (new) state corresponds to the favored property value.
     */
    abstract public boolean check(Neighbor neighbor, State s);

}
