/*
 * Lazily yields only those elements of source that pass the test, which is the ServerListFetcher
 * held in predicate.second, with its request result read as a boolean. state is -1 when the next
 * match has not been searched for yet, 1 when nextValue holds a match, and 0 once source is
 * exhausted. The iterator is read-only.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator implements Iterator<Object> {
    public Iterator<Object> source;
    public int state;
    public Object nextValue;
    public IterableHolder predicate;

    public final void advance() {
        IterableHolder op = predicate;
        while (source.hasNext()) {
            Object e = source.next();
            if ((boolean) ((ServerListFetcher) op.second).request(e)) {
                nextValue = e;
                state = 1;
                return;
            }
        }
        state = 0;
    }

    @Override
    public final boolean hasNext() {
        if (state == -1) advance();
        return state == 1;
    }

    @Override
    public final Object next() {
        if (state == -1) advance();
        if (state == 0) throw new NoSuchElementException();
        Object v = nextValue;
        // Clearing nextValue and setting state back to -1 makes the following hasNext or next
        // search again.
        nextValue = null;
        state = -1;
        return v;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException(
                "Operation is not supported for read-only collection");
    }
}
