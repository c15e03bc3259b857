package arcade.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A constant {@link Map} which must be entirely created at construction time.
 * 
 * @param <K> The type of keys maintained by this map.
 * @param <V> The type of mapped values. Might be {@code Object} when the values have to be mixed together.
 */
public abstract class ImmutableMap<K, V> extends AbstractMap<K, V> {

  /** A reference to the underlying map entries. */
  private LinkedList<Entry<K, V>> entries = new LinkedList<Entry<K, V>>();
	
  @Override
  public Set<Entry<K, V>> entrySet() {
    // Each call wraps the same list, so entries added later through entry() appear in views
    // obtained earlier.
    final LinkedList<Entry<K, V>> entries = this.entries;
    return new AbstractSet<Entry<K, V>>(){
      @Override
      public Iterator<Entry<K, V>> iterator() {
        return Collections.unmodifiableList(entries).iterator();
      }
      @Override
      public int size() {
        return entries.size();
      }
    };
  }

  /**
   * Creates a new key value pair in the map.
   * @param key
   * @param value
   */
  protected void entry(K key, V value) {
    // Duplicates are caught only with assertions enabled. Otherwise both entries are kept, and
    // lookups, which scan the list, find the first.
    assert !containsKey(key) : "The key "+key+" is not unique";
    entries.add(new SimpleImmutableEntry<K, V>(key, value));
  }
}
