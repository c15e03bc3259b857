/*
 * Wraps a plain set with a per-element counter, so membership works like a stack of additions.
 * Each add raises the count, each remove lowers it, and the element leaves the inner set only when
 * its count falls from one to zero. Subclasses supply the two backing collections through set()
 * and countMap(). Queries such as contains, size, iterator and equals read only the inner set,
 * while add, remove and their bulk forms keep both collections in step. The Hash variant uses hash
 * collections, the Tree variant sorted ones, and both copy themselves by cloning the two
 * collections into a fresh instance.
 */
package arcade.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A set that counts how often each element has been added. An element only
 * leaves the set once it has been removed as often as it was added.
 */
public abstract class StackSet<E> implements Set<E> {
	
	/**
	 * The distinct elements currently present; every read-only Set query delegates here.
	 */
	protected abstract Set<E> set();
	
	/**
	 * Number of outstanding additions per element; an entry may stay behind with value zero after
	 * its element has left the set.
	 */
	protected abstract Map<E, Integer> countMap();
	
	/**
	 * Returns a plain copy of the current members, without their counts.
	 */
	public abstract Set<E> toStandardSet();
	
	@Override
	public boolean add(final E element) {
		// The count rises on every call, but the result is true only for the first addition:
		// adding "a" twice returns true, then false, leaving a count of two.
		inc(element);
		return set().add(element);
	}
	
	@Override
	public boolean addAll(final Collection<? extends E> elements) {
		// Every occurrence in the argument raises a count, so a list holding "a" twice gives "a" a
		// count of two even though the set holds it once.
		for (final E element : elements) {
			inc(element);
		}
		return set().addAll(elements);
	}
	
	@Override
	public void clear() {
		set().clear();
		// Clearing both collections resets all counts, however many adds came before.
		countMap().clear();
	}
	
	@Override
	public boolean contains(final Object object) {
		return set().contains(object);
	}
	
	@Override
	public boolean containsAll(final Collection<?> collection) {
		return set().containsAll(collection);
	}
	
	/**
	 * Equality and hash code ignore counts, so a StackSet compares exactly like its inner set.
	 */
	@Override
	public boolean equals(final Object other) {
		return set().equals(other);
	}
	
	@Override
	public int hashCode() {
		return set().hashCode();
	}
	
	@Override
	public boolean isEmpty() {
		return set().isEmpty();
	}
	
	@Override
	public Iterator<E> iterator() {
		// The iterator comes straight from the inner set, so removing through it skips the count
		// bookkeeping.
		return set().iterator();
	}
	
	// only remove if level is 0
	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(final Object object) {
		// Trace of add x, add x, remove x, remove x: the count goes to 2, then to 1 with false
		// returned and x still contained, then to 0 with x removed and true returned.
		final Integer count = count((E) object);
		// An element never added, or already at zero, is left alone and reports no change.
		if (count == 0) {
			return false;
		}
		if (count == 1) {
			set().remove(object);
			// The entry is kept at zero rather than deleted; count() and inc() treat zero and
			// absent alike.
			put((E) object, 0);
			return true;
		}
		// Only the level drops and the set is unchanged, so false is returned.
		put((E) object, count - 1);
		return false;
	}
	
	@Override
	public boolean removeAll(final Collection<?> collection) {
		boolean changed = false;
		for (final Object element : collection) {
			// remove is called before the || so it still runs once changed is already true.
			changed = remove(element) || changed;
		}
		return changed;
	}
	
	@Override
	public boolean retainAll(final Collection<?> collection) {
		boolean changed = false;
		// Iterates over a copy because remove may delete from the inner set during the loop; each
		// unwanted element loses only one level, so one added twice survives a single call.
		for (final Object element : new ArrayList<>(set())) {
			if (!collection.contains(element)) {
				changed = remove(element) || changed;
			}
		}
		return changed;
	}
	
	@Override
	public int size() {
		return set().size();
	}
	
	@Override
	public Object[] toArray() {
		return set().toArray();
	}
	
	@Override
	public <T> T[] toArray(final T[] array) {
		return set().toArray(array);
	}
	
	private void inc(final E element) {
		final Integer count;
		// A missing key counts as zero, so the first add stores one.
		if (!countMap().containsKey(element)) {
			count = 0;
		} else {
			count = countMap().get(element);
		}
		countMap().put(element, count + 1);
	}
	
	private void put(final E element, final Integer count) {
		
		// Checked only when assertions are enabled; remove returns early at zero, so it never
		// passes a negative value.
		assert count >= 0 : "Negative count";
		
		countMap().put(element, count);
	}
	
	private Integer count(final E element) {
		
		if (countMap().containsKey(element)) {
			return countMap().get(element);
		}
		return 0;
	}
	
	public static final class Hash<E> extends StackSet<E>
			implements Serializable, Cloneable {
		
		private static final long serialVersionUID = 6874207609286747922L;
		
		private final HashSet<E> set;
		private final HashMap<E, Integer> countMap;
		
		@Override
		protected Set<E> set() {
			return set;
		}
		
		@Override
		protected Map<E, Integer> countMap() {
			return countMap;
		}
		
		public Hash() {
			set = new HashSet<>();
			countMap = new HashMap<>();
		}
		
		/**
		 * The HashSet is filled from c and addAll then adds c again, which leaves the set content
		 * as it is but gives each occurrence in c its count.
		 */
		public Hash(final Collection<E> c) {
			set = new HashSet<>(c);
			countMap = new HashMap<>();
			addAll(c);
		}
		
		public Hash(final int initialCapacity) {
			set = new HashSet<>(initialCapacity);
			countMap = new HashMap<>(initialCapacity);
		}
		
		public Hash(final int initialCapacity, final int loadFactor) {
			set = new HashSet<>(initialCapacity, loadFactor);
			countMap = new HashMap<>(initialCapacity, loadFactor);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Object clone() throws CloneNotSupportedException {
			// Both collections are cloned shallowly, so the copy has its own membership and counts
			// but shares the element objects.
			final HashSet<E> setClone = (HashSet<E>) set.clone();
			final HashMap<E, Integer> countMapClone = (HashMap<E, Integer>) countMap
					.clone();
			return new StackSet.Hash<>(setClone, countMapClone);
		}
		
		private Hash(final HashSet<E> set,
				final HashMap<E, Integer> countMap) {
			this.set = set;
			this.countMap = countMap;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Set<E> toStandardSet() {
			return (HashSet<E>) set.clone();
		}
		
	}
	
	/**
	 * Sorted variant; besides the counting behaviour, it answers SortedSet and NavigableSet
	 * queries from the inner TreeSet.
	 */
	public static final class Tree<E> extends StackSet<E>
			implements Serializable, Cloneable, SortedSet<E>, NavigableSet<E> {
		
		private final TreeSet<E> set;
		private final TreeMap<E, Integer> countMap;
		
		public Tree(final Collection<? extends E> c) {
			set = new TreeSet<>(c);
			countMap = new TreeMap<>();
			addAll(c);
		}
		
		public Tree(final SortedSet<E> s) {
			set = new TreeSet<>(s);
			// The count map takes the source's comparator, so its key lookups follow the same
			// ordering as the set.
			countMap = new TreeMap<>(s.comparator());
			addAll(s);
		}
		
		public Tree(final Comparator<? super E> comparator) {
			set = new TreeSet<>(comparator);
			countMap = new TreeMap<>(comparator);
		}
		
		public Tree() {
			set = new TreeSet<>();
			countMap = new TreeMap<>();
		}
		
		@Override
		protected Set<E> set() {
			
			return set;
		}
		
		@Override
		protected Map<E, Integer> countMap() {
			
			return countMap;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Set<E> toStandardSet() {
			return (TreeSet<E>) set.clone();
		}
		
		@Override
		public E ceiling(final E e) {
			return set.ceiling(e);
		}
		
		@Override
		public Iterator<E> descendingIterator() {
			return set.descendingIterator();
		}
		
		/**
		 * Views returned here and by headSet, subSet and tailSet are backed by the inner TreeSet,
		 * so changes made through them bypass countMap.
		 */
		@Override
		public NavigableSet<E> descendingSet() {
			return set.descendingSet();
		}
		
		@Override
		public E floor(final E e) {
			return set.floor(e);
		}
		
		@Override
		public NavigableSet<E> headSet(final E toElement,
				final boolean inclusive) {
			return set.headSet(toElement, inclusive);
		}
		
		@Override
		public E higher(final E e) {
			return set.higher(e);
		}
		
		@Override
		public E lower(final E e) {
			return set.lower(e);
		}
		
		@Override
		public E pollFirst() {
			// Polling removes the element outright and deletes its whole count entry, unlike
			// remove, which takes off one level.
			final E first = set.pollFirst();
			// TreeSet returns null when it is empty, and then there is no count to drop.
			if (first != null) {
				countMap.remove(first);
			}
			return first;
		}
		
		@Override
		public E pollLast() {
			final E last = set.pollLast();
			if (last != null) {
				countMap.remove(last);
			}
			return last;
		}
		
		@Override
		public NavigableSet<E> subSet(final E fromElement,
				final boolean fromInclusive, final E toElement,
				final boolean toInclusive) {
			return set.subSet(fromElement, fromInclusive, toElement,
					toInclusive);
		}
		
		@Override
		public NavigableSet<E> tailSet(final E fromElement,
				final boolean inclusive) {
			return set.tailSet(fromElement, inclusive);
		}
		
		@Override
		public Comparator<? super E> comparator() {
			return set.comparator();
		}
		
		@Override
		public E first() {
			return set.first();
		}
		
		@Override
		public SortedSet<E> headSet(final E toElement) {
			return set.headSet(toElement);
		}
		
		@Override
		public E last() {
			return set.last();
		}
		
		@Override
		public SortedSet<E> subSet(final E fromElement, final E toElement) {
			return set.subSet(fromElement, toElement);
		}
		
		@Override
		public SortedSet<E> tailSet(final E fromElement) {
			return set.tailSet(fromElement);
		}
		
		private Tree(final TreeSet<E> set,
				final TreeMap<E, Integer> countMap) {
			this.set = set;
			this.countMap = countMap;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Object clone() throws CloneNotSupportedException {
			final TreeSet<E> setClone = (TreeSet<E>) set.clone();
			final TreeMap<E, Integer> countMapClone = (TreeMap<E, Integer>) countMap
					.clone();
			return new StackSet.Tree<>(setClone, countMapClone);
		}
		
		private static final long serialVersionUID = -6115234871305202251L;
		
	}
}
