package net.brirodor.util;

/**
 * An object that can create a copy of itself.
 */
public interface Duplicatable<T> {
    T duplicate();
}
