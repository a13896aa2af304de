/*
 * Walks a ReadOnlyList forward by position, calling size() again on every hasNext, and rejects
 * removal.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReadOnlyIterator implements Iterator {
    public int index;
    public final ReadOnlyList list;

    public ReadOnlyIterator(ReadOnlyList list) { super(); this.list = list; }
    @Override public final boolean hasNext() { return this.index < this.list.size(); }
    /**
     * Post-increment returns the element at the current index, then moves to the next one.
     */
    @Override public final Object next() { if (!hasNext()) throw new NoSuchElementException(); return this.list.get(this.index++); }
    @Override public final void remove() { throw new UnsupportedOperationException("Operation is not supported for read-only collection"); }
}
