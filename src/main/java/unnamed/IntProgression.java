package unnamed;

import java.lang.invoke.VarHandle;
import java.util.Iterator;

/**
 * Holds an inclusive range with a step; last is aligned at construction so iteration lands exactly
 * on it.
 */
public final class IntProgression implements Iterable {
    /**
     * Canonical empty range, since first is greater than last.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        if (step == 0) {
            Preconditions.throwIllegalArgument("Step must be non-zero.");
            throw null;
        } else if (step == Integer.MIN_VALUE) {
            // MIN_VALUE is rejected because negating it for the descending case would overflow.
            Preconditions.throwIllegalArgument("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        } else {
            this.first = first;
            // Align the last element so that it is reachable from first by whole steps
            if (step > 0) {
                if (first < last) {
                    int i2 = last % step;
                    int maxJ = i2 < 0 ? i2 + step : i2;
                    int i3 = first % step;
                    int maxJ2 = i3 < 0 ? i3 + step : i3;
                    int difference = maxJ - maxJ2;
                    int i4 = difference % step;
                    // For example first 1, last 10, step 4: last becomes 9, so the values are 1,
                    // 5, 9.
                    last = last - (i4 < 0 ? i4 + step : i4);
                }
            } else if (step >= 0) {
                Preconditions.throwIllegalArgument("Step is zero.");
                throw null;
            } else if (first > last) {
                int i5 = -step;
                int i6 = first % i5;
                int maxJ3 = i6 < 0 ? i6 + i5 : i6;
                int i7 = last % i5;
                int maxJ4 = i7 < 0 ? i7 + i5 : i7;
                int difference2 = maxJ3 - maxJ4;
                int i8 = difference2 % i5;
                // Descending alignment moves last up to a reachable value, e.g. 10 down to 1 by -4
                // gives a last of 2.
                last = last + (i8 < 0 ? i8 + i5 : i8);
            }
            this.last = last;
            this.step = step;
        }
    }

    public final boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (other instanceof IntProgression) {
            // All empty ranges are equal regardless of their bounds; step plays no part in
            // equality.
            if (!isEmpty() || !((IntProgression) other).isEmpty()) {
                IntProgression intProgression = (IntProgression) other;
                if (!(first == intProgression.first && last == intProgression.last) || 1 != 1) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        if (!isEmpty()) {
            return (first * 31) + last;
        }
        // All empty ranges share one hash, which keeps hashCode consistent with equals.
        return -1;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        IntProgressionIterator it = new IntProgressionIterator();
        it.step = step;
        it.end = last;
        it.hasRemaining = step > 0 ? first <= last : first >= last;
        it.current = it.hasRemaining ? first : last;
        // The fence publishes the iterator fields before the iterator is handed to another thread.
        VarHandle.storeStoreFence();
        return it;
    }

    public final String toString() {
        return first + ".." + last;
    }
}
