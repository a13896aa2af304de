/*
 * Gives a read-only, fixed-length view of a window of a parent ReadOnlyList by adding offset to
 * every index. subList on a SubList builds a new view on the same parent instead of wrapping this
 * one.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubList extends ReadOnlyList implements RandomAccess {
    public final int length;
	public final int offset;
    public final ReadOnlyList parent;

    public SubList(ReadOnlyList parent, int start, int end) {
        super();
        this.parent = parent;
        this.offset = start;
        // The range is checked against the parent's size before length is computed as end minus
        // start.
        UpdateUtilsKt.checkRangeIndexes(start, end, parent.size());
        this.length = end - start;
    }

    @Override
    public final Object get(int index) {
        int currentSize = this.length;
        // With offset 2, index 1 reads parent.get(3); indices outside 0 to length-1 throw
        // IndexOutOfBoundsException.
        if (index >= 0 && index < currentSize) return this.parent.get(this.offset + index);
        Preconditions.throwIndexOutOfBounds("index: ", index, ", size: ", currentSize);
        return null;
    }

    @Override
    public final int getSize() {
        return this.length;
    }

    @Override
    public final List<Object> subList(int fromIndex, int toIndex) {
        UpdateUtilsKt.checkRangeIndexes(fromIndex, toIndex, this.length);
        // Offsets are combined, so subList(1, 3) on a view with offset 2 covers parent indices 3
        // to 5, end excluded.
        return new SubList(this.parent, fromIndex + this.offset, this.offset + toIndex);
    }
}
