/*
 * Defines the base for stores that keep states by their long name; subclasses supply add, lookup,
 * clear and size. getHashPartID maps a name to one part of the shared HashStructure.
 */
package arcade.statespace.storage;

import arcade.statespace.HashStructure;
import arcade.statespace.elements.State;

public abstract class StateSpaceStorage {

  private HashStructure hashStructure;

  public StateSpaceStorage(HashStructure hashStructure) {
    super();
    this.hashStructure = hashStructure;
  }

  public abstract boolean addState(State state);

  public abstract void clearStates();

  public abstract State getState(long name);

  public abstract long getStateSpaceSize();

  protected final int getHashPartID(long name) {
    return hashStructure.getPartID(name);
  }

}
