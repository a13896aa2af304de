/*
 * Static helpers that always throw, giving callers one-line argument and index failures.
 */
package unnamed;

public final class Preconditions {

    public static void throwIllegalArgument(final String message) {
        throw new java.lang.IllegalArgumentException(message);
    }

    public static void throwIndexOutOfBounds(final String prefix, final int index, final Object mid, final int size) {
        // The message joins the four parts directly, so ("index: ", 5, ", size: ", 3) gives
        // "index: 5, size: 3".
        throw new java.lang.IndexOutOfBoundsException(new java.lang.StringBuilder(prefix).append(index).append(mid).append(size).toString());
    }
}
