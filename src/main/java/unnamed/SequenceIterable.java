/*
 * Makes an IterableHolder usable where an Iterable is expected by returning its iterator.
 */
package unnamed;

import java.util.Iterator;

public final class SequenceIterable implements java.lang.Iterable {
    public IterableHolder sequence;

    @Override
    public final Iterator<Object> iterator() {
        return this.sequence.iterator();
    }
}
