/*
 * Exposes the groups of the Matcher in matcherHolder.first as a read-only list of strings, with
 * index 0 the whole match. For the pattern (a)(b)? matched on a, size is 3 and get(2) is the empty
 * string because group 2 did not take part.
 */
package unnamed;

import java.util.regex.Matcher;

public final class MatcherGroupList extends ReadOnlyList<String> {

    public IterableHolder matcherHolder;

    @Override
    public final String get(int index) {
        String matched = ((Matcher) this.matcherHolder.first).group(index);
        return matched == null ? "" : matched;
    }

    @Override
    public final int getSize() {
        return ((Matcher) this.matcherHolder.first).groupCount() + 1;
    }

    @Override
    public final boolean contains(Object element) {
        // Non-string arguments answer false or -1 without reaching the typed base methods.
        return element instanceof String && super.contains((String) element);
    }

    @Override
    public final int indexOf(Object element) {
        return element instanceof String ? super.indexOf((String) element) : -1;
    }

    @Override
    public final int lastIndexOf(Object element) {
        return element instanceof String ? super.lastIndexOf((String) element) : -1;
    }
}
