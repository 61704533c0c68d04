/*
 * Adapts an in-memory list to the NamingEnumeration interface by wrapping one iterator over it,
 * taken at construction. Both the JNDI methods and the plain Enumeration methods advance that same
 * cursor, and close has nothing to release.
 */
package org.ow2.petals.registry.database;

import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;

/**
 * A {@link NamingEnumeration} over a list built in memory.
 * 
 * @param <T>
 *            the type of the enumerated elements
 */
public class NamingEnumerationImpl<T> implements NamingEnumeration<T> {

    private final Iterator<T> iterator;

    /**
     * @param elements
     *            the elements to enumerate, in their order
     */
    public NamingEnumerationImpl(final List<T> elements) {
        this.iterator = elements.iterator();
    }

    @Override
    public boolean hasMore() {
        return this.iterator.hasNext();
    }

    @Override
    public T next() {
        return this.iterator.next();
    }

    @Override
    public boolean hasMoreElements() {
        // Delegates so that mixing the Enumeration and NamingEnumeration calls still walks each
        // element exactly once.
        return hasMore();
    }

    @Override
    public T nextElement() {
        return next();
    }

    @Override
    public void close() {
        // Nothing to release: the elements are held in memory.
    }
}
