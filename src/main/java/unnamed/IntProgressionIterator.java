/*
 * Iterator over an IntProgression's elements, set up field by field by IntProgression.iterator.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public int step;
    public int end;
    public boolean hasRemaining;
    public int current;

    @Override
    public final boolean hasNext() {
        return hasRemaining;
    }

    @Override
    public final Object next() {
        // Returns current, then steps it; at end it clears hasRemaining instead of adding step, so
        // it never computes past end and cannot overflow. For 0..9 by 3 it yields 0, 3, 6, 9 and
        // then throws.
        int next = current;
        if (next == end) {
            if (hasRemaining) {
                hasRemaining = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            current = step + next;
        }
        return next;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
