/*
 * Collection helpers that return compact results for zero or one element: sortedCopy gives a
 * sorted copy of a list, and toLinkedSet removes duplicates while keeping first-seen order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CollectionsKt extends BaseTask {

    /**
     * The input list is not changed. For two or more elements the result is a fixed-size list over
     * an array that Arrays.sort has sorted stably.
     */
    public static List sortedCopy(ArrayList arrayList, Comparator comparator) {
        List sorted;
        if (arrayList.size() <= 1) {
            int size = arrayList.size();
            if (size != 0) {
                if (size != 1) {
                    sorted = new ArrayList(arrayList);
                } else {
                    sorted = Collections.singletonList(arrayList.get(0));
                }
            } else {
                sorted = EmptyList.INSTANCE;
            }
        } else {
            Object[] array = arrayList.toArray(new Object[0]);
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }
            sorted = Arrays.asList(array);
        }
        return sorted;
    }

    public static Set toLinkedSet(Collection collection) {
        int size = collection.size();
        if (size == 0) {
            return EmptySet.INSTANCE;
        }
        if (size != 1) {
            // Sizes the set so the elements fit under the default 0.75 load factor; for example, 2
            // elements give capacity 3 and 10 give 14.
            LinkedHashSet linkedHashSet = new LinkedHashSet(size >= 0
                    ? (size < 3 ? size + 1 : size < 1073741824 ? (int) ((size / 0.75f) + 1.0f) : Integer.MAX_VALUE)
                    : size);
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                linkedHashSet.add(it.next());
            }
            return linkedHashSet;
        }
        Object next;
        if (collection instanceof List) {
            next = ((List) collection).get(0);
        } else {
            next = collection.iterator().next();
        }
        // A single element yields an immutable singleton set.
        return Collections.singleton(next);
    }
}
