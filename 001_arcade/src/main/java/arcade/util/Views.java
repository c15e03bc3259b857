package arcade.util;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class offers a collection of methods for constructing different views of other collections.
 */
public final class Views {
	
	/* view constructors... */
	
	/**
	 * Creates a view of a given <tt>Collection</tt>.
	 * 
	 * @param collection the collection of objects to be iterated over.
	 * @param function the function to be applied to the objects of the given collection.
	 * @return an iterable view of the given collection.
	 */
	public static <I, O> Collection<O> iterate(final Collection<I> collection, final Function<I, O> function) {
		// Live view: the function runs on each element as it is iterated, and size always follows
		// the backing collection.
		return new AbstractCollection<O>() {
			@Override public Iterator<O> iterator() {return Views.iterator(collection.iterator(), function);}
			@Override public int size() {return collection.size();}
		};
	}
	
	/**
	 * Creates a view of a given <tt>List</tt>.
	 * 
	 * @param list the list of objects to be iterated over.
	 * @param function the function to be applied to the objects of the given list.
	 * @return a list view of the given list.
	 */
	public static <I, O> List<O> iterate(final List<I> list, final Function<I, O> function) {
		return new AbstractList<O>() {
			// The function is applied on every get and nothing is cached; the view is read-only
			// because set and add are not overridden.
			@Override public O get(final int index) {return function.of(list.get(index));}
			@Override public int size() {return list.size();}
		};
	}
	
	/**
	 * Creates a view of a given <tt>Set</tt>.
	 * 
	 * @param set the set of objects to be iterated over.
	 * @param injection the function to be applied to the objects of the given set.
	 * @return a set view of the given set.
	 */
	public static <I, O> Set<O> iterate(final Set<I> set, final Function.Injection<I, O> injection) {
		// An injection keeps distinct elements distinct, so the view holds no duplicates and its
		// size equals the backing set's size.
		return new AbstractSet<O>() {
			@Override public Iterator<O> iterator() {return Views.iterator(set.iterator(), injection);}
			@Override public int size() {return set.size();}
		};
	}
	
	/**
	 * Creates an iterator with internal objects of one type and external objects of another.
	 * 
	 * @param iterator the internal iterator.
	 * @param function the function to be applied to the objects of the given iterator.
	 * @return an iterator with external objects.
	 */
	public static <I, O> Iterator<O> iterator(final Iterator<I> iterator, final Function<I, O> function) {
		return new Iterator<O>() {
			@Override public boolean hasNext() {return iterator.hasNext();}
			@Override public O next() {return function.of(iterator.next());}
			// Removes the backing element that produced the last mapped value.
			@Override public void remove() {iterator.remove();}
		};
	}
	
	/**
	 * Creates a new list iterator with the external type of the given list iterator.
	 * 
	 * @param iterator the internal list iterator.
	 * @param function the function to be applied to the objects of the given iterator.
	 * @return a list iterator with external objects.
	 */
	public static <I, O> ListIterator<O> listIterator(final ListIterator<I> iterator, final Function.Bijection<I, O> function) {
		// The inverse is taken once and maps values given to add and set back to the internal
		// type.
		final Function.Bijection<O, I> inverse = function.inverse();
		return new ListIterator<O>() {
			@Override public boolean hasNext() {return iterator.hasNext();}
			@Override public O next() {return function.of(iterator.next());}
			@Override public void remove() {iterator.remove();}
			@Override public void add(final O e) {iterator.add(inverse.of(e));}
			@Override public boolean hasPrevious() {return iterator.hasPrevious();}
			@Override public int nextIndex() {return iterator.nextIndex();}
			@Override public O previous() {return function.of(iterator.previous());}
			@Override public int previousIndex() {return iterator.previousIndex();}
			@Override public void set(final O e) {iterator.set(inverse.of(e));}
		};
	}
	
	/**
	 * @param collections a group of <tt>Collection</tt>s to be concatenated
	 * @return a <tt>Collection</tt> that is the result of concatenating the given <tt>Collection</tt>s together.
	 * 
	 * Null collections are not ignored, and NullPointerExceptions may occur.
	 */
	@SafeVarargs public static <E> Collection<E> concat(final Collection<E>... collections) {
		// Arrays.asList wraps the varargs array without copying it.
		return concatCollections(Arrays.asList(collections));
	}
	
	/**
	 * @param collections a group of <tt>Collection</tt>s to be concatenated
	 * @return a <tt>Collection</tt> that is the result of concatenating the given <tt>Collection</tt>s together.
	 * 
	 * Null collections are not ignored, and NullPointerExceptions may occur.
	 */
	public static <E, T extends Collection<E>> Collection<E> concatCollections(final Collection<T> collections) {
		return new AbstractCollection() {
			// Each collection's iterator is created only when concatenation reaches that
			// collection.
			@Override public Iterator iterator() {return concatIterators(iterate(collections, new Function() {
				@Override public Object of(final Object o) {return ((Collection)o).iterator();}
			}));
			}
			
			// Recomputed on every call, so it reflects later changes to any of the collections.
			@Override public int size() {
				int size = 0;
				for (Collection c : collections) size += c.size();
				return size;
			}
		};
	}
	
	/**
	 * Concatenates the elements from a group of iterators.
	 * 
	 * @param iterators a group of iterators to be concatenated.
	 * @return an iterator that iterates over all of the elements of the given <tt>Iterator</tt>s.
	 * 
	 * Null iterators are not ignored, and NullPointerExceptions may occur.
	 */
	public static <E> Iterator<E> concatIterators(final Collection<? extends Iterator<E>> iterators) {
		return new Iterator<E>() {
			private final Iterator<? extends Iterator<E>> outer;
			private Iterator<E> current;
			private Iterator<E> next;
			
			{
				outer = iterators.iterator();
				current = null;
				next = null;
				while (outer.hasNext() && (current == null || !current.hasNext())) current = outer.next();
			}
			
			// True while current has elements or a non-empty iterator is already queued in next.
			@Override public boolean hasNext() {if ((current != null && current.hasNext()) || next != null) return true; return false;}
			@Override
			public E next() {
				if (current == null || (!current.hasNext() && next == null)) throw new NoSuchElementException();
				// The switch to the queued iterator happens only here, so after the last element
				// of one iterator remove still acts on the iterator that produced it.
				if (!current.hasNext()) {current = next; next = null;}
				final E result = current.next();
				// Look ahead right after current runs out so hasNext can answer without touching
				// outer; empty iterators are skipped and outer is consumed eagerly.
				if (!current.hasNext()) {
					while (outer.hasNext() && next == null) {
						final Iterator<E> n = outer.next();
						next = (n.hasNext() ? n : null);
					}
				}
				return result;
			}
			
			@Override public void remove() {if (current == null) throw new NoSuchElementException(); current.remove();}
		};
	}
	
	/**
	 * Determines if a function is true for all the items in a series
	 * 
	 * @param iterable a group of objects to test the predicate on
	 * @param predicate a boolean function
	 * @return true if and only if the predicate is true for every object in iterable.
	 */
	public static <T> boolean forAll(final Iterable<T> iterable, final Function<T, Boolean> predicate) {
		// Stops at the first false; an empty iterable gives true.
		boolean forAll = true;
		final Iterator<T> i = iterable.iterator();
		while (forAll && i.hasNext()) forAll = predicate.of(i.next());
		return forAll;
	}
	
	/**
	 * Determines if a function is true for any of the items in a series
	 * 
	 * @param iterable a group of objects to test the predicate on
	 * @param predicate a boolean function
	 * @return true if and only if the predicate is true for at least one object in iterable.
	 */
	public static <T> boolean exists(final Iterable<T> iterable, final Function<T, Boolean> predicate) {
		// Stops at the first true; an empty iterable gives false.
		boolean exists = false;
		final Iterator<T> i = iterable.iterator();
		while (!exists && i.hasNext()) exists = predicate.of(i.next());
		return exists;
	}
	
	/**
	 * Remove elements from an iterable. New {@link Iterator}s will not contain elements that do not satisfy the
	 * <tt>filter</tt>.
	 * 
	 * @param iterable {@link Iterable} to be filtered
	 * @param filter element filter
	 * @return iterable view containing only the elements that satisfy the condition; removal is passed to the given iterable
	 */
	public static <E> Iterable<E> filter(final Iterable<E> iterable, final Function<E, Boolean> filter) {
		return new Iterable<E>() {
			@Override
			public Iterator<E> iterator() {
				return new Iterator<E>() {
					// filtered decides which elements pass and runs one element ahead. follower
					// walks the same sequence up to the returned element, so remove can delegate
					// to it.
					private Iterator<E> filtered = Views.filter(iterable.iterator(), filter);
					private Iterator<E> follower = iterable.iterator();
					private int returned = 0;
					
					@Override public boolean hasNext() {return filtered.hasNext();}
					
					@Override
					public E next() {
						// all elements of the filtered iterator are also in follower iterator and in the same order
						final E next = filtered.next();
						while (true) {
							// Matched by identity. The same reference always gets the same filter
							// result, so the first match is the element filtered returned.
							if (follower.next() == next) {
								returned++;
								return next;
							}
							assert follower.hasNext();
						}
					}
					
					@Override
					public void remove() {
						follower.remove();
						returned--;
						// The look-ahead iterator is stale after the removal, so rebuild it at the same position.
						filtered = Views.filter(iterable.iterator(), filter);
						for (int i = 0; i < returned; i++) filtered.next();
					}
				};
			}
		};
	}
	
	/**
	 * Iterates over elements of an iterator if they satisfy a predicate function.
	 * This method does not copy the elements of the given iterator and thus will consume the iterator
	 * upon the first iteration. It is only possible to remove elements before filtering. 
	 * 
	 * @param iterator the original iterator
	 * @param filter the predicate function
	 * @return an iterator with the accepted elements of the original
	 */
	public static <E> Iterator<E> filter(final Iterator<E> iterator, final Function<E, Boolean> filter) {
		return new Iterator<E>() {
			// null means "no candidate", so null elements are never returned even when the filter
			// accepts them.
			E candidate = null;
			{candidate = nextCandidate();}
			
			@Override
			public boolean hasNext() {
				if (candidate != null) return true;
				return false;
			}
			
			@Override
			public E next() {
				if (candidate == null) throw new NoSuchElementException();
				final E next = candidate;
				candidate = nextCandidate();
				return next;
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException("Can not remove from a filtered iterator");
			}
			
			private E nextCandidate() {
				E candidate = null;
				while (candidate == null && iterator.hasNext()) {
					final E next = iterator.next();
					if (filter.of(next)) candidate = next;
				}
				return candidate;
			}								
		};
	}
}
