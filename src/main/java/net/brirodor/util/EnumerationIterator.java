/*
 * Adapts an Enumeration to an Iterator by forwarding hasNext and next; remove keeps the Iterator
 * default, which throws.
 */
package net.brirodor.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Iterator over an enumeration; remove is not supported.
 */
public final class EnumerationIterator<T> implements Iterator<T> {
    private final Enumeration<?> enumeration;

    private EnumerationIterator(Enumeration<?> enumeration) {
        this.enumeration = enumeration;
    }

    /**
     * The element type is picked by the caller and is never checked, so a wrong choice surfaces as
     * a ClassCastException where an element is used.
     */
    public static <T> Iterator<T> createUnchecked(Enumeration<?> enumeration) {
        return new EnumerationIterator<T>(enumeration);
    }

    @Override
    public boolean hasNext() {
        return enumeration.hasMoreElements();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        // This cast is unchecked at run time because of erasure.
        return (T) enumeration.nextElement();
    }
}
