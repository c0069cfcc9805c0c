/*
 * Static argument checks: one throws on null and otherwise hands the value back, the other tests a
 * string for null or empty.
 */
package net.brirodor.util;

/**
 * Helpers for checking method arguments.
 */
public final class ArgumentTool {
    private ArgumentTool() {
    }

    public static Object nonNullArgument(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("argument " + name + " must not be null");
        }
        // The value comes back typed as Object, so callers cast it back.
        return value;
    }

    /**
     * Null and the empty string count alike.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
