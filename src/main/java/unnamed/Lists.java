package unnamed;

import java.util.Collection;
import java.util.Iterator;

/**
 * Size helpers for Iterables.
 */
public abstract class Lists {

    // A Collection's own size, else 10 as a capacity guess.
    public static int collectionSize(Iterable iterable) {
        // For a non-Collection this is a guess and doesn't iterate, so a one-shot Iterable isn't
        // used up.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    // Counts the elements by walking the Iterable once.
    public static int count(Iterable iterable) {
        if (iterable instanceof Collection) return ((Collection) iterable).size();
        int count = 0;
        // This walks to the end, so a one-shot Iterable is used up and an endless one never
        // returns.
        for (Iterator it = iterable.iterator(); it.hasNext(); it.next()) count++;
        return count;
    }
}
