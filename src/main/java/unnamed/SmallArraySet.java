/*
 * Stores distinct items in insertion order in an ArrayList; add checks for the item with equals by
 * a linear scan.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A set of a few items, kept in a list.
 */
public class SmallArraySet<E>
    extends AbstractSet<E>
{
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E item)
    {
        // A duplicate returns false and leaves the set unchanged.
        return !items.contains(item) && items.add(item);
    }

    @Override
    public Iterator<E> iterator()
    {
        return items.iterator();
    }

    @Override
    public int size()
    {
        return items.size();
    }
}
