/*
 * Generic helpers over collections: two small function interfaces with ways to compose them, plus
 * search, filter, split, minimum, maximum, map, fold, all and any, a worklist loop, and set union,
 * intersection and difference. Most helpers write into a caller-supplied output collection and
 * return it. The set operations are built from the in-place filter and the two predicate wrappers.
 */
package arcade.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class CollectionUtils {
    
    public static interface Transform<F, T> {
        public T transform(F from);
    }
    
    public static interface BinaryTransform<F1, F2, T> {
        public T transform(F1 first, F2 second);
    }
    
    public static <F, M, T> Transform<F, T> compose(final Transform<F, M> f1, final Transform<M, T> f2) {
        return new Transform<F, T>() {
            public T transform(F from) {
                return f2.transform(f1.transform(from));
            }
        };
    }
    
    public static <F, T> Transform<F, T> zigZagCompose(final Transform<F, T> f1, final BinaryTransform<F, T, F> r, final Transform<F, T> f2) {
        return new Transform<F, T>() {
            public T transform(F from) {
                // Computes f2(r(from, f1(from))), so the input reaches r both directly and through
                // f1.
                return f2.transform(r.transform(from, f1.transform(from)));
            }
        };
    }
    
    public static <F1, F2, T1, T2> BinaryTransform<F1, F2, T2> binaryCompose(final BinaryTransform<F1, F2, T1> f1, final BinaryTransform<F1, T1, T2> f2) {
        return new BinaryTransform<F1, F2, T2>() {
            public T2 transform(F1 from1, F2 from2) {
                // Computes f2(a, f1(a, b)); the first argument goes to both functions.
                return f2.transform(from1, f1.transform(from1, from2));
            }
        };
    }
    
    public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
        // Returns the first match in iteration order, or null if none; a matching null element is
        // indistinguishable from no match.
        for (T obj: collection) {
            if (predicate.test(obj)) {
                return obj;
            }
        }
        return null;
    }
    
    public static <T> Collection<T> filter(Collection<T> collection, Collection<T> filtered, Predicate<T> predicate) {
        // Matches are appended; existing contents of filtered stay.
        for (T obj: collection) {
            if (predicate.test(obj)) {
                filtered.add(obj);
            }
        }
        return filtered;
    }
    
    
    public static <T> void filter(Collection<T> collection, Collection<T> trueCollection, Collection<T> falseCollection, Predicate<T> predicate) {
        for (T obj: collection) {
            // Each element goes into exactly one of the two output collections.
            if (predicate.test(obj)) trueCollection.add(obj);
            else falseCollection.add(obj);
        }
    }
    
    /**
     * removes all elements not satisfying the predicate from the collection (in place)
     */
    public static <T> void filter(Collection<T> collection, Predicate<T> predicate) {
        Iterator<T> it = collection.iterator();
        while (it.hasNext()) {
            if (!predicate.test(it.next())) {
                // Needs a collection whose iterator supports remove; otherwise
                // UnsupportedOperationException is thrown.
                it.remove();
            }
        }
    }
    
    public static <T> List<List<T>> split(List<T> list, List<List<T>> split, Predicate<T> predicate) {
        List<T> curList = new ArrayList<T>();
        for (T obj: list) {
            // Matching elements act as separators and are dropped, and consecutive separators give
            // empty lists. Example: [1,0,2,3,0,4] split on 0 gives [[1],[2,3]]; elements after the
            // last separator are not added.
            if (predicate.test(obj)) {
                split.add(curList);
                curList = new ArrayList<T>();
            } else {
                curList.add(obj);
            }
        }
        return split;
    }
    
    public static <T> T minimum(Collection<T> collection, Comparator<T> comparator) {
        T result = null;
        for (T obj: collection) {
            // Strict < keeps the first of equal elements; an empty collection gives null.
            if ((result == null) || (comparator.compare(obj, result) < 0)) {
                result = obj;
            }
        }
        return result;
    }
    
    public static <T extends Comparable<T>> T minimum(Collection<T> collection) {
        T result = null;
        for (T obj: collection) {
            if ((result == null) || (obj.compareTo(result) < 0)) {
                result = obj;
            }
        }
        return result;
    }
    
    public static <T> T maximum(Collection<T> collection, Comparator<T> comparator) {
        T result = null;
        for (T obj: collection) {
            // Strict > keeps the first of equal elements; an empty collection gives null.
            if ((result == null) || (comparator.compare(obj, result) > 0)) {
                result = obj;
            }
        }
        return result;
    }
    
    public static <T extends Comparable<T>> T maximum(Collection<T> collection) {
        T result = null;
        for (T obj: collection) {
            if ((result == null) || (obj.compareTo(result) > 0)) {
                result = obj;
            }
        }
        return result;
    }
    
    public static <F, T> Collection<T> map(Collection<F> from, Collection<T> to, Transform<F, T> transform) {
        for (F obj: from) {
            // Results are appended to to; if to is a set, equal results collapse.
            to.add(transform.transform(obj));
        }
        return to;
    }
    
    public static interface Function<T> {
        public void bind(T value);
    }
    
    public static <T> void each(Collection<T> collection, Function<T> function) {
        for (T elem: collection) {
            function.bind(elem);
        }
    }

    /**
     * Negates another predicate; difference uses it to keep elements not in the second set.
     */
    public static class InvertedPredicate<T> implements Predicate<T> {
        Predicate<T> p;
        public InvertedPredicate(Predicate<T> p) {
            this.p = p;
        }
        
        @Override
        public boolean test(T obj) {
            return !p.test(obj);
        }
    }

    /**
     * True for members of c; intersection and difference use it.
     */
    public static class ContainsPredicate<T> implements Predicate<T> {
        Collection<T> c;
        public ContainsPredicate(Collection<T> c) {
            this.c = c;
        }
        
        @Override
        public boolean test(T obj) {
            return c.contains(obj);
        }
    }
    
    public static <T> boolean all(Collection<T> collection, Predicate<T> predicate) {
        for (T elem: collection) {
            // An empty collection gives true.
            if (!predicate.test(elem)) return false;
        }
        return true;
    }
    
    public static <T> boolean any(Collection<T> collection, Predicate<T> predicate) {
        for (T elem: collection) {
            // An empty collection gives false.
            if (predicate.test(elem)) return true;
        }
        return false;
    }
    
    public static <T> void whileQueue(Collection<T> collection, final Transform<T, Collection<T>> function) {
        while (!collection.isEmpty()) {
            // Takes the element the iterator yields first, removes it, then adds the function's
            // results. For a list this processes elements first in, first out. Visited elements
            // are not recorded, so the loop ends only once the function stops returning elements.
            T top = collection.iterator().next();
            collection.remove(top);
            Collection<T> newElements = function.transform(top);
            collection.addAll(newElements);
        }
    }
    
    public static <T, R> R fold(Collection<T> collection, R startValue, final BinaryTransform<R, T, R> transform) {
        R result = startValue;
        for (T element: collection) {
            // A left fold. Example: summing [1, 2, 3] from 0 gives ((0+1)+2)+3 = 6.
            result = transform.transform(result, element);
        }
        return result;
    }
    
    public static <T> Set<T> union(final Set<T> collectionA, final Set<T> collectionB, Set<T> result) {
        // Anything already in result stays there.
        result.addAll(collectionA);
        result.addAll(collectionB);
        return result;
    }
    
    public static <T> Set<T> intersection(final Set<T> collectionA, final Set<T> collectionB, Set<T> result) {
        // Copies A into result, then removes every element of result not in B, including any
        // result held before the call.
        result.addAll(collectionA);
        filter(result, new ContainsPredicate<T>(collectionB));
        return result;
    }
    
    public static <T> Set<T> difference(final Set<T> collectionA, final Set<T> collectionB, Set<T> result) {
        // Copies A into result, then removes every element of result that B contains.
        result.addAll(collectionA);
        filter(result, new InvertedPredicate<T>(new ContainsPredicate<T>(collectionB)));
        return result;
    }
    
}
