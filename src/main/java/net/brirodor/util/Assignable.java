package net.brirodor.util;

/**
 * An object that can take over the state of another object.
 */
public interface Assignable<T> {
    void assign(T other);
}
