/*
 * Arithmetic progression of ints from first to last by step, with last moved so it is reached
 * exactly by whole steps. IntProgressionIterator walks it, and StringUtils uses it for search
 * bounds and split ranges.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.Iterator;

public final class IntProgression implements Iterable {
    /**
     * 1..0 by 1 has first above last with a positive step, so it is empty.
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
            Preconditions.throwIllegalArgument("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        } else {
            this.first = first;
            // Align the last element so that it is reachable from first by whole steps
            if (step > 0) {
                if (first < last) {
                    // The gap is (last mod step − first mod step) mod step rather than last −
                    // first, which avoids int overflow for far-apart bounds. Example: 0..10 by 3
                    // gives (1 − 0) mod 3 = 1, so last becomes 9 and the elements are 0, 3, 6, 9.
                    int lastMod = last % step;
                    int lastRemainder = lastMod < 0 ? lastMod + step : lastMod;
                    int firstMod = first % step;
                    int firstRemainder = firstMod < 0 ? firstMod + step : firstMod;
                    int difference = lastRemainder - firstRemainder;
                    int differenceMod = difference % step;
                    last = last - (differenceMod < 0 ? differenceMod + step : differenceMod);
                }
            } else if (step >= 0) {
                Preconditions.throwIllegalArgument("Step is zero.");
                throw null;
            } else if (first > last) {
                // Mirror case for negative steps, where last moves up toward first. Example: 10
                // down to 0 by −3 gives (1 − 0) mod 3 = 1, so last becomes 1: 10, 7, 4, 1.
                int stride = -step;
                int firstMod = first % stride;
                int firstRemainder = firstMod < 0 ? firstMod + stride : firstMod;
                int lastMod = last % stride;
                int lastRemainder = lastMod < 0 ? lastMod + stride : lastMod;
                int difference = firstRemainder - lastRemainder;
                int differenceMod = difference % stride;
                last = last + (differenceMod < 0 ? differenceMod + stride : differenceMod);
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
            // Any two empty progressions are equal whatever their bounds; otherwise first and last
            // are compared.
            if (!isEmpty() || !((IntProgression) other).isEmpty()) {
                IntProgression intProgression = (IntProgression) other;
                if (!(first == intProgression.first && last == intProgression.last)) {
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
        // All empty progressions hash to −1, consistent with equals.
        if (!isEmpty()) {
            return (first * 31) + last;
        }
        return -1;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        IntProgressionIterator it = new IntProgressionIterator();
        it.step = step;
        it.end = last;
        it.hasRemaining = step > 0 ? first <= last : first >= last;
        it.current = it.hasRemaining ? first : last;
        // The fence keeps the field stores above from being reordered after the iterator is handed
        // out.
        VarHandle.storeStoreFence();
        return it;
    }

    public final String toString() {
        return first + ".." + last;
    }
}
