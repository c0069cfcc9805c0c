/*
 * An iterator with no elements: hasNext always answers false and next always throws
 * NoSuchElementException.
 */
package net.brirodor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator without elements.
 */
public final class EmptyIterator<T> implements Iterator<T> {
    public EmptyIterator() {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }
}
