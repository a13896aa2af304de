package unnamed;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * Read-only list base: subclasses give getSize() and get(); changes are refused.
 */
public abstract class ReadOnlyList<E> extends AbstractList<E> {

    /**
     * Changes are refused because AbstractList's add, set and remove throw unless a subclass
     * overrides them.
     */
    public abstract int getSize();

    @Override
    public abstract E get(int index);

    /**
     * This is final, so size always follows getSize.
     */
    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public Iterator<E> iterator() {
        return new ReadOnlyIterator(this);
    }
}
