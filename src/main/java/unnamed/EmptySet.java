/*
 * Supplies one shared set whose size is always zero; AbstractSet derives contains, equals and
 * hashCode from size and the empty iterator.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The shared empty, read-only set.
 */
public final class EmptySet extends AbstractSet implements Serializable {
    public static final EmptySet INSTANCE = new EmptySet();

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }
}
