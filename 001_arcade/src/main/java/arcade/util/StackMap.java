package arcade.util;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A map implementation which remembers all previous values for every key.
 * 
 * {@link #remove(Object)} reverts the map to the previous value for the given
 * key, if available. That is, the map only removes the key if there is no
 * previous value for it.
 * 
 * Note that this implementation keeps references indefinitely and will not be a
 * good choice for a long runtime.
 * 
 * This implementation can be used in two different ways:
 * 
 * - As an empty-value map structure which remembers if a key was set
 * once without remembering the actual value: {@code Map<Object, Object> map = (Map<Object, Object>) new StackMap.Hash();}
 * 
 * - As a full history map structure: {@code Map<KeyClass, ValueClass> map = new StackMap.Hash();}
 * 
 */
public abstract class StackMap<K,V> implements Map<K, V> {

	/**
	 * Get the layer from the normal {@link Map} implementation.
	 * 
	 * @return the layer from the normal {@link Map} implementation.
	 */
	protected abstract Map<K, V> lastLayer();
	
	/**
	 * Get the layer from the {@link Map} implementation which stores
	 * all previous values.
	 * 
	 * @return the layer from the {@link Map} implementation which stores
	 * all previous values.
	 */
	protected abstract Map<K, Deque<V>> previousLayers();
	
	/**
	 *  @return A new stack for storing the values of a key.
	 */
	protected abstract Deque<V> newStack();
	
	
	/**
	 * Get this stack map as a normal non-stack map
	 * 
	 * @return This stack map as a normal non-stack map.
	 */
	public abstract Map<K, V> toStandardMap();
	
	
	/**
	 * History is cleared too, so a later remove brings back no earlier value.
	 */
	@Override
	public void clear() {
		lastLayer().clear();
		previousLayers().clear();
	}

	@Override
	public boolean containsKey(final Object key) {
		return lastLayer().containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value) {
		return lastLayer().containsValue(value);
	}

	/**
	 * These are views of the current layer, and changes made through them bypass the history.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return lastLayer().entrySet();
	}

	/**
	 * Only current mappings are compared, so a StackMap equals any Map with the same entries
	 * regardless of history.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(final Object o) {
		return lastLayer().equals(o);
	}

	@Override
	public V get(final Object key) {
		return lastLayer().get(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int hashCode() {
		return lastLayer().hashCode();
	}

	@Override
	public boolean isEmpty() {
		return lastLayer().isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return lastLayer().keySet();
	}

	@Override
	public V put(final K key, final V value) {
		// The overwritten value is pushed only when the key was already present, so a first put
		// of a key leaves no history.
		boolean existed = lastLayer().containsKey(key);
		V prev = lastLayer().put(key, value);
		if (existed)
			push(key, prev);
		
		return prev;
	}

	@Override
	public void putAll(final Map<? extends K, ? extends V> m) {
		// As in put, nothing is pushed for keys that are new to the current layer.
		for (K key : m.keySet()) {
			if (lastLayer().containsKey(key))
				push(key, lastLayer().get(key));
		}
		
		// Pushing happens before this call so the stacks receive the old values, not the new ones.
		lastLayer().putAll(m);
	}

	@Override
	public V remove(final Object key) {
		// The current value is taken out, then the most recent earlier value is popped off the
		// history and reinstated.
		V removed = lastLayer().remove(key);
		
		try {
			// pop throws NoSuchElementException both when the key never had a stack and when its
			// stack is empty. In either case the key stays out of the current layer.
			lastLayer().put((K) key, pop((K) key));
		} catch (NoSuchElementException e) {
			// no previous value: the key stays removed
		}
		
		// Returns the value taken out, not the one reinstated.
		return removed;
	}

	@Override
	public int size() {
		return lastLayer().size();
	}

	@Override
	public Collection<V> values() {
		return lastLayer().values();
	}
	
	/**
	 * Stacks are created on first push and kept even after they empty.
	 */
	private void push(final K key, final V value) {
		if (!previousLayers().containsKey(key))
			previousLayers().put(key, newStack());
		
		previousLayers().get(key).push(value);
	}
	
	private V pop(final K key) {
		if (previousLayers().containsKey(key))
			return previousLayers().get(key).pop();
		else
			throw new NoSuchElementException();
	}
	
	@Override
	public String toString() {
		return lastLayer().toString();
	}
	
	/**
	 * A normal hash map implementation of {@link StackMap}
	 * 
	 */
	public static final class Hash<K,V>
	extends StackMap<K, V> implements Serializable, Cloneable {

		private static final long serialVersionUID = -1608649767362701873L;

		/**
		 * The layer from the normal {@link Map} implementation.
		 */
		private HashMap<K, V> lastLayer;
		
		/**
		 * The layer from the {@link Map} implementation which stores
		 * all previous values.
		 */
		private HashMap<K, Deque<V>> previousLayers;
		
		/**
		 * The initial capacity of the value deque.
		 * If this is {@code null}, all deques will be initialized with their standard constructor.
		 */
		private Integer initialValueCapacity = null;
		
		/**
		 * With no capacity given, initialValueCapacity stays null and newStack uses the default
		 * ArrayDeque size.
		 */
		public Hash() {
			super();
			
			this.lastLayer = new HashMap<>();
			this.previousLayers = new HashMap<>();
		}
		
		public Hash(final int initialKeyCapacity, final int initialValueCapacity){
			super();
			
			this.lastLayer = new HashMap<>(initialKeyCapacity);
			this.previousLayers = new HashMap<>(initialKeyCapacity);
			setInitialValueCapacity(initialValueCapacity);
		}

		/**
		 * Entries copied from m start with no history.
		 */
		public Hash(final Map<K, V> m) {
			super();
			
			this.lastLayer = new HashMap<>(m);
			this.previousLayers = new HashMap<>(m.size());
		}


		public Hash(final int initialKeyCapacity, final int initialValueCapacity, final float loadFactor) {
			super();
			
			this.lastLayer = new HashMap<>(initialKeyCapacity, loadFactor);
			this.previousLayers = new HashMap<>(initialKeyCapacity, loadFactor);
			setInitialValueCapacity(initialValueCapacity);
		}

		@Override
		protected HashMap<K, V> lastLayer() {
			return lastLayer;
		}

		@Override
		protected HashMap<K, Deque<V>> previousLayers() {
			return previousLayers;
		}
		
		private void setInitialValueCapacity(final int initialValueCapacity){
			// Zero is accepted, and newStack raises it to 1.
			if (initialValueCapacity < 0) throw new IllegalArgumentException("Negative initial value capacity");
			this.initialValueCapacity = initialValueCapacity;
		}

		@Override
		protected Deque<V> newStack() {
			// A capacity of 5 gives stacks of 4, while 0 and 1 both give 1.
			if (initialValueCapacity == null) {
				return new ArrayDeque<>();				
			} else if (initialValueCapacity < 2){
				return new ArrayDeque<>(1);
			} else {
				// the current value lives in the last layer, so the stack holds one less
				return new ArrayDeque<>(initialValueCapacity-1);
			}
		}
		
		/**
		 * Takes the maps as given without copying them. It is used by clone.
		 */
		private Hash(final HashMap<K,V> lastLayer, final HashMap<K, Deque<V>> previousLayers, final Integer initialValueCapacity){
			this.lastLayer = lastLayer;
			this.previousLayers = previousLayers;
			this.initialValueCapacity = initialValueCapacity;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// HashMap.clone is shallow: keys and values are shared with this map, and the stacks
			// must be copied separately.
			HashMap<K, V> lastLayerClone = (HashMap<K, V>) lastLayer().clone();
			HashMap<K, Deque<V>> previousLayersClone = (HashMap<K, Deque<V>>) previousLayers().clone();
			
			for (Entry<K, Deque<V>> e : previousLayersClone.entrySet()) {
				// newStack only ever returns ArrayDeque here, so the cast holds.
				ArrayDeque<V> stack = (ArrayDeque<V>) e.getValue();
				
				// Replacing the value of a key already present is not a structural change, so
				// iterating the entry set at the same time does not throw
				// ConcurrentModificationException. Every stack, empty or not, is copied so that
				// pushes and pops on the clone do not show in this map's history.
				previousLayersClone.put(e.getKey(), stack.clone());
			}
			
			return new Hash<K, V>(lastLayerClone, previousLayersClone, this.initialValueCapacity);
		}

		@Override
		public Map<K, V> toStandardMap() {
			// Returns a shallow copy of the current values only, with no history.
			return (HashMap<K, V>) lastLayer.clone();
		}
	}
	
	/**
	 * A tree map implementation of {@link StackMap}.
	 * The tree map preserves an ordering of the keys.
	 * 
	 */
	public static final class Tree<K,V>
	extends StackMap<K, V> implements Serializable, Cloneable, Map<K, V>, NavigableMap<K, V>, SortedMap<K, V> {
		
		private static final long serialVersionUID = -6432050133821715202L;
		/**
		 * The layer from the normal {@link Map} implementation.
		 */
		private TreeMap<K, V> lastLayer;
		
		/**
		 * The layer from the {@link Map} implementation which stores
		 * all previous values.
		 */
		private TreeMap<K, Deque<V>> previousLayers;
		
		/**
		 * Constructs a new, empty map, sorted according to the
		 * {@linkplain Comparable natural ordering} of the keys.
		 */
		public Tree() {
			super();
			
			this.lastLayer = new TreeMap<>();
			this.previousLayers = new TreeMap<>();
		}

		/**
		 * Constructs a new, empty map, sorted according to the specified
		 * comparator.
		 * 
		 * @param comparator
		 *            the comparator that will be used to sort this map. A
		 *            {@code null} value indicates that the keys'
		 *            {@linkplain Comparable natural ordering} should be used.
		 */
		public Tree(final Comparator<? super K> comparator) {
			super();
			
			this.lastLayer = new TreeMap<>(comparator);
			// Both layers use the same comparator so that a key found in one is found in the
			// other.
			this.previousLayers = new TreeMap<>(comparator);
		}

		/**
		 * Constructs a new map containing the same mappings as the given
		 * map, sorted according to the {@linkplain Comparable natural
		 * ordering} of the keys.
		 * 
		 * @param m the map whose mappings are to be placed in this map
		 * @throws ClassCastException if the keys in <tt>m</tt> are not
		 *         {@link Comparable}, or are not mutually comparable
		 * @throws NullPointerException if the specified map is null
		 */
		public Tree(final Map<K, V> m) {
			super();
			
			this.lastLayer = new TreeMap<>(m);
			// Uses natural ordering, matching the TreeMap(Map) copy above. Copied entries start
			// with no history.
			this.previousLayers = new TreeMap<>();
		}

		/**
		 * Constructs a new map containing the same mappings and using the
		 * same ordering as the specified sorted map.
		 *
		 * @param m the sorted map whose mappings are to be placed in this map,
		 *        and whose comparator is to be used to sort this map
		 * @throws NullPointerException if the specified map is null
		 */
		public Tree(final SortedMap<K, V> m) {
			super();
			
			this.lastLayer = new TreeMap<>(m);
			// Reuses m's comparator for the history so both layers order keys alike.
			this.previousLayers = new TreeMap<>(m.comparator());
		}


		@Override
		protected TreeMap<K, V> lastLayer() {
			return lastLayer;
		}

		@Override
		protected TreeMap<K, Deque<V>> previousLayers() {
			return previousLayers;
		}
		
		@Override
		protected Deque<V> newStack() {
			// clone casts every stack to LinkedList, so this type must stay in step with it.
			return new LinkedList<>();
		}

		/**
		 * @see {@link TreeMap#comparator()}
		 */
		@Override
		public Comparator<? super K> comparator() {
			return lastLayer().comparator();
		}

		/**
		 * @see {@link TreeMap#firstKey()}
		 */
		@Override
		public K firstKey() {
			return lastLayer().firstKey();
		}

		/**
		 * @see {@link TreeMap#lastKey()}
		 */
		@Override
		public K lastKey() {
			return lastLayer().lastKey();
		}

		/**
		 * @see {@link TreeMap#ceilingEntry(Object)}
		 */
		@Override
		public Map.Entry<K, V> ceilingEntry(final K key) {
			return lastLayer().ceilingEntry(key);
		}

		/**
		 * @see {@link TreeMap#ceilingKey(Object)}
		 */
		@Override
		public K ceilingKey(final K key) {
			return lastLayer().ceilingKey(key);
		}

		/**
		 * @see {@link TreeMap#descendingKeySet()}
		 */
		@Override
		public NavigableSet<K> descendingKeySet() {
			return lastLayer().descendingKeySet();
		}

		/**
		 * @see {@link TreeMap#descendingMap()}
		 */
		@Override
		public NavigableMap<K, V> descendingMap() {
			return lastLayer().descendingMap();
		}

		/**
		 * @see {@link TreeMap#firstEntry()}
		 */
		@Override
		public Map.Entry<K, V> firstEntry() {
			return lastLayer().firstEntry();
		}

		/**
		 * @see {@link TreeMap#floorEntry(Object)}
		 */
		@Override
		public Map.Entry<K, V> floorEntry(final K key) {
			return lastLayer().floorEntry(key);
		}

		/**
		 * @see {@link TreeMap#floorKey(Object)}
		 */
		@Override
		public K floorKey(final K key) {
			return lastLayer().floorKey(key);
		}

		/**
		 * @see {@link TreeMap#headMap(Object)}
		 */
		@Override
		public SortedMap<K, V> headMap(final K toKey) {
			// Sub-map views write straight to the current layer and bypass history.
			return lastLayer().headMap(toKey);
		}

		/**
		 * @see {@link TreeMap#headMap(Object, boolean)}
		 */
		@Override
		public NavigableMap<K, V> headMap(final K toKey, final boolean inclusive) {
			return lastLayer().headMap(toKey, inclusive);
		}

		/**
		 * @see {@link TreeMap#higherEntry(Object)}
		 */
		@Override
		public Map.Entry<K, V> higherEntry(final K key) {
			return lastLayer().higherEntry(key);
		}

		/**
		 * @see {@link TreeMap#higherKey(Object)}
		 */
		@Override
		public K higherKey(final K key) {
			return lastLayer().higherKey(key);
		}

		/**
		 * @see {@link TreeMap#lastEntry()}
		 */
		@Override
		public Map.Entry<K, V> lastEntry() {
			return lastLayer().lastEntry();
		}

		/**
		 * @see {@link TreeMap#lowerEntry(Object)}
		 */
		@Override
		public Map.Entry<K, V> lowerEntry(final K key) {
			return lastLayer().lowerEntry(key);
		}

		/**
		 * @see {@link TreeMap#lowerKey(Object)}
		 */
		@Override
		public K lowerKey(final K key) {
			return lastLayer().lowerKey(key);
		}

		/**
		 * @see {@link TreeMap#navigableKeySet()}
		 */
		@Override
		public NavigableSet<K> navigableKeySet() {
			return lastLayer().navigableKeySet();
		}

		/**
		 * @see {@link TreeMap#pollFirstEntry()}
		 */
		@Override
		public Map.Entry<K, V> pollFirstEntry() {
			// An entry polled here is removed without its earlier value being reinstated.
			return lastLayer().pollFirstEntry();
		}

		/**
		 * @see {@link TreeMap#pollLastEntry()}
		 */
		@Override
		public Map.Entry<K, V> pollLastEntry() {
			return lastLayer().pollLastEntry();
		}

		/**
		 * @see {@link TreeMap#subMap(Object, Object)}
		 */
		@Override
		public SortedMap<K, V> subMap(final K fromKey, final K toKey) {
			return lastLayer().subMap(fromKey, toKey);
		}

		/**
		 * @see {@link TreeMap#subMap(Object, boolean, Object, boolean)}
		 */
		@Override
		public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive,
				K toKey, boolean toInclusive) {
			return lastLayer().subMap(fromKey, fromInclusive, toKey, toInclusive);
		}

		/**
		 * @see {@link TreeMap#tailMap(Object)}
		 */
		@Override
		public SortedMap<K, V> tailMap(K fromKey) {
			return lastLayer().tailMap(fromKey);
		}

		/**
		 * @see {@link TreeMap#tailMap(Object, boolean)}
		 */
		@Override
		public NavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
			return lastLayer().tailMap(fromKey, inclusive);
		}

		private Tree(final TreeMap<K, V> lastLayer, final TreeMap<K, Deque<V>> previousLayers) {
			super();
			this.lastLayer = lastLayer;
			this.previousLayers = previousLayers;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object clone() throws CloneNotSupportedException {
			TreeMap<K, V> lastLayerClone = (TreeMap<K, V>) lastLayer().clone();
			TreeMap<K, Deque<V>> previousLayersClone = (TreeMap<K, Deque<V>>) previousLayers().clone();
			
			for (Entry<K, Deque<V>> e : previousLayersClone.entrySet()) {
				LinkedList<V> stack = (LinkedList<V>) e.getValue();
				// Replacing the value of an existing key does not disturb the iteration. Every
				// stack is copied, including empty ones.
				previousLayersClone.put(e.getKey(), (LinkedList<V>) stack.clone());				
			}
			
			return new Tree<>(lastLayerClone, previousLayersClone);
		}
		
		@Override
		public Map<K, V> toStandardMap() {
			return (TreeMap<K, V>) lastLayer.clone();
		}
	}
}
