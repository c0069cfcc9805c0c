/*
 * Makes shallow copies of arrays, and checks that a copy made elsewhere is a distinct object of
 * exactly the same class.
 */
package net.brirodor.util;

import java.lang.reflect.Array;

/**
 * Helpers for duplicating objects and arrays.
 */
public final class DuplicateTool {
    private DuplicateTool() {
    }

    /**
     * Throws if either value is null, if the copy is the very same object, or if its class
     * differs, even as a subclass; otherwise it returns the copy.
     */
    public static <T> T checkDuplicated(T original, T copy) {
        if (original == null || copy == null || copy == original || copy.getClass() != original.getClass()) {
            throw new IllegalStateException("invalid duplicate of " + original);
        }
        return copy;
    }

    public static Object duplicate(Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            // The new array keeps the runtime component type, so a String[] stays a String[]; the
            // elements themselves are shared, not copied.
            Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            System.arraycopy(value, 0, copy, 0, length);
            return copy;
        }
        // Any value that is neither null nor an array is refused.
        throw new IllegalArgumentException("cannot duplicate " + value.getClass().getName());
    }
}
