package arcade.staticanalyzer.plc.abstractDomain;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * A set that is always empty: adding and removing elements is accepted but has no effect.
 */
public class AbsorbingEmptySet<T> extends AbstractSet<T> {

    @Override
    public Iterator<T> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean add(T e) {
        return false;
    }

    @Override
    public boolean remove(Object o) {
        return false;
    }
}
