/*
 * Builds an iterator whose type depends on kind, with this holder passed in as the iterator's
 * source or predicate. Each call builds a fresh iterator, so several iterations over one holder do
 * not share position. Each iterator starts in state -1 and has its fields published behind a
 * store-store fence.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.Iterator;

/**
 * Holder whose iterator depends on kind. 1 expects first to be a String and gives a SplitIterator.
 * Any other kind expects first to be an IterableSource and gives a FilteringIterator.
 */
public final class IterableHolder {
    public Object first;
    public Object second;
    public final int kind;

    public IterableHolder(int kind) {
        this.kind = kind;
    }

    public Iterator iterator() {
        switch (this.kind) {
            case 1:
                {
                    SplitIterator splitIterator = new SplitIterator();
                    splitIterator.source = this;
                    // The iterator starts in state -1, the same initial state the filtering branch
                    // uses.
                    splitIterator.state = -1;
                    int length = ((String) first).length();
                    // String length is never negative, so this check does not fire and the next
                    // branch always runs.
                    if (length < 0) {
                        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + length
                                + " is less than minimum 0.");
                    }
                    if (length >= 0) {
                        length = 0;
                    }
                    // Both the token start and the search position therefore begin at 0, the start
                    // of the string.
                    splitIterator.start = length;
                    splitIterator.searchFrom = length;
                    VarHandle.storeStoreFence();
                    return splitIterator;
                }
            default:
                {
                    FilteringIterator filteringIterator = new FilteringIterator();
                    filteringIterator.predicate = this;
                    // The filtering iterator reads from the source's items list and tests each
                    // element against this holder.
                    filteringIterator.source = ((IterableSource) first).items.iterator();
                    filteringIterator.state = -1;
                    VarHandle.storeStoreFence();
                    return filteringIterator;
                }
        }
    }
}
