package arcade.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the binary relation using some maps.
 * <p>
 * Performance: Initialization, {@link #size()} are O(1). Removal and insertion, {@link #contains(Object)} are all O(1)
 * (amortized for removal and insertion.)
 * @param <A> the type of the first element of the pairs
 * @param <B> the type of the second element of the pairs
 */
public abstract class MapBinaryRelation<A, B> extends AbstractSet<Pair<A, B>> implements BinaryRelation<A, B> {
  
	/**
	 * stores the size of this binary relation.
	 */
	int size = 0;
	
	@Override
	public Iterator<Pair<A, B>> iterator() {
		// Yields every b of one a before moving to the next a. This relies on no stored set being
		// empty, which the static remove keeps.
		return new Iterator<Pair<A, B>>() {
		
			private Iterator<Map.Entry<A, Set<B>>> outerI = aToB().entrySet().iterator();
			private Iterator<B> innerI = null;		
			private A currentA = null;
			private B currentB = null;
			private Set<B> currentSet = null;
			
			@Override
			public boolean hasNext() {
				// A remaining outer entry is trusted to hold at least one element.
				if ((innerI != null && innerI.hasNext()) || outerI.hasNext())
					return true;
				
				return false;
			}

			@Override
			public Pair<A, B> next() {
				
				if (innerI == null || !innerI.hasNext()) {
					Map.Entry<A, Set<B>> e = outerI.next();
					currentA = e.getKey();
					currentSet = e.getValue();
					innerI = currentSet.iterator();
					assert innerI.hasNext(): "Illegal empty map";
				}
				
				currentB = innerI.next();
				
				return new StructPair<A, B>(currentA, currentB);
			}

			@Override
			public void remove() {
				// bToA and size must change too, or the two maps and the count would disagree.
				innerI.remove();
				if (currentSet.isEmpty())
					outerI.remove();
				MapBinaryRelation.remove(bToA(), currentB, currentA);
				size--;
			}
		};
	}
	
	/**
	 * Must return a map representation of the left to the right side of this binary map.
	 * Changes on the returned map have to reflect in changes of this binary map.
	 * @return 
	 */
	protected abstract Map<A, Set<B>> aToB();
	
	/**
	 * Must return a map representation of the right to the left side of this binary map.
	 * Changes on the returned map have to reflect in changes of this binary map.
	 * @return 
	 */
	protected abstract Map<B, Set<A>> bToA();
	
	/**
	 * Create a new, but empty set of type T
	 * @return the empty set
	 */
	protected abstract <T> Set<T> newEmptySet();

	/**
	 * Counts pairs, not keys. add and remove change it only when aToB actually changed.
	 */
	@Override
	public int size() {
		return size;
	}

	@Override
	public Set<B> image(A element) {
		// Returns the stored set itself, or null if the element has no pairs. Changing that set
		// bypasses bToA and size.
		return aToB().get(element);
	}

	@Override
	public Set<A> inverseImage(B element) {
	  return bToA().get(element);
	}

	@Override
	public Set<B> image(Set<A> subset) {
		return getAll(aToB(), subset);
	}

	@Override
	public Set<A> inverseImage(Set<B> subset) {
		return getAll(bToA(), subset);
	}
	
	@Override
	public Set<B> image() {
		// Valid only because empty sets are removed, so every key here still has a partner.
		return bToA().keySet();
	}
	
	@Override
	public Set<A> inverseImage() {
		return aToB().keySet();
	}
	
  
	public boolean add(Pair<A, B> arg0) {
		return add(arg0.left(), arg0.right());
	}
	
	public boolean remove(Object o) {
		if (o instanceof Pair<?, ?>) {
			return remove(((Pair<A,B>) o).left(), ((Pair<A,B>) o).right());
		}
		return false;
	}
	
	public boolean contains(Object o) {
		if (o instanceof Pair<?, ?>) {
			return contains(((Pair<A,B>) o).left(), ((Pair<A,B>) o).right());
		}
		return false;
	}
	
	public void clear() {
		aToB().clear();
		bToA().clear();
		size = 0;
	}
  
	public boolean add(A a, B b) {
		// aToB alone decides whether the pair is new. bToA is then updated unchecked, since both
		// maps hold the same pairs.
		if (put(aToB(), a, b)) {
			put(bToA(), b, a);
			size++;
			return true;
		}
		return false;
	}
  	
	public boolean remove(A a, B b) {
		if (remove(aToB(), a, b)) {
			remove(bToA(), b, a);
			size--;
			return true;
		}
		return false;
	}
	
	public boolean contains(A a, B b) {
		Set<B> set = aToB().get(a);
		if (set != null && set.contains(b))
			return true;
		return false;
	}

	/**
	 * Stores the value in the map
	 * @return true iff successfully added (false if the pair is already in the map)
	 */
	private <K, V> boolean put(Map<K, Set<V>> map, K key, V value) {
		
		Set<V> set = map.get(key);
		if (set == null) {
			// The generic factory serves both Set<A> and Set<B>.
			set = newEmptySet();
			map.put(key, set);
		}
		return set.add(value);
	}
	
	/**
	 * Removes the value from the map
	 * @return true iff successfully removed (false if the pair is not in the map)
	 */
	static <K, V> boolean remove(Map<K, Set<V>> map, K key, V value) {
		Set<V> set = map.get(key);
		if (set != null && set.remove(value)) {
			// Dropping emptied sets keeps image(), inverseImage() and the iterator correct.
			if(set.isEmpty())
				map.remove(key);
			return true;
		}
		return false;
	}
     
	/**
	 * Returns all elements for the set of keys
	 */
	private <K, V> Set<V> getAll(Map<K, Set<V>> map, Set<K> keys) {
		// Returns a fresh set. Keys without pairs add nothing, and an empty key set gives an empty
		// result.
		Set<V> set = newEmptySet();
		for (K key : keys) {
		  Set<V> values = map.get(key);
		  if (values != null)
		    set.addAll(values);
		}
		return set;
	}
}
