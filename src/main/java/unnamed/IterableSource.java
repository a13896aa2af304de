/*
 * Mutable holder for one untyped Iterable, with no behavior.
 */
package unnamed;

public final class IterableSource {
    public Iterable items;
}
