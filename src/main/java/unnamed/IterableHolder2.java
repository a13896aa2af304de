package unnamed;

/**
 * Plain mutable holder for one Iterable.
 */
public final class IterableHolder2 {
    public Iterable items;
}
