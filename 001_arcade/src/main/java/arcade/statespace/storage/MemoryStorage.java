package arcade.statespace.storage;

import arcade.statespace.HashStructure;
import arcade.statespace.elements.State;
import arcade.util.MemoryManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements all methods for storing the StateSpace in the memory.
 * 
 */
public class MemoryStorage extends StateSpaceStorage {

  /** List of HashMaps that realizes the HashStructure. */
  private final ArrayList<Map<Long, State>> hashMapList;


  /**
   * Creates one hash map per part of the given hash structure.
   * 
   * @param hashStructure
   */
  public MemoryStorage(HashStructure hashStructure) {
    super(hashStructure);

    // One map per hash part; getHashPartID chooses the map from the state's name.
    int nrOfHashMaps = hashStructure.getNumberOfParts();

    hashMapList = new ArrayList<Map<Long, State>>(nrOfHashMaps);
    for (int i = 0; i < nrOfHashMaps; i++) {
      // Initial capacity 15000 and load factor 0.8 for each part.
      hashMapList.add(i, new HashMap<Long, State>(15000, 0.8f));
    }

  }

  @Override
  public final boolean addState(State state) {
    long name = state.getName();
    Map<Long, State> map = hashMapList.get(getHashPartID(name));
    // The first state stored under a name is kept. A later one with the same name is rejected with
    // false.
    if (map.containsKey(name)) {
      return false;
    }
    map.put(name, state);
    return true;
  }

  @Override
  public final void clearStates() {
    // Empties every part map but keeps the maps themselves, then asks for a collection.
    for (Map<Long, State> hm : hashMapList) {
      hm.clear();
    }
    MemoryManagement.runGC();
  }

  @Override
  public final State getState(long name) {
    return hashMapList.get(getHashPartID(name)).get(name);
  }


  @Override
  public long getStateSpaceSize() {
    long size = 0;

    for (Map<Long, State> hm : hashMapList) {
      for (long key : hm.keySet()) {
        // Sums the byte estimates, adds 200000 per map, converts to thousands and adds 3000.
        // Example: 2 maps holding 1,000,000 bytes give 1,400,000/1000+3000 = 4400.
        size += hm.get(key).getSizeInMemory();
      }

      // How much each HashMap costs apart from the pure state object sizes
      // + 0.2 MB just per hashmap
      size += 200000;
    }
    size /= 1000;
    size += 3000;

    return size;
  }

}
