package arcade.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Compares lists element by element; the first differing element decides. A list that is a
 * proper prefix of the other is the smaller one.
 */
public class LexicographicalOrder<T extends Comparable<? super T>> implements Comparator<List<T>> {

    @Override
    public int compare(List<T> o1, List<T> o2) {
        Iterator<T> it1 = o1.iterator();
        Iterator<T> it2 = o2.iterator();
        while (it1.hasNext() && it2.hasNext()) {
            int c = it1.next().compareTo(it2.next());
            if (c != 0) return c;
        }
        if (it1.hasNext()) return 1;
        if (it2.hasNext()) return -1;
        return 0;
    }
}
