/*
 * Hash code helpers that follow the JDK conventions: combine folds codes with the factor 31, and
 * compute maps null to 0.
 */
package net.brirodor.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe helpers for computing and combining hash codes.
 */
public final class HashTool {
    private HashTool() {
    }

    public static int combine(int first, int second) {
        // For example, combine(1, 2) is 31 * 1 + 2 = 33; overflow wraps silently.
        return 31 * first + second;
    }

    public static int combine(int[] values) {
        return Arrays.hashCode(values);
    }

    public static int compute(boolean value) {
        return Boolean.hashCode(value);
    }

    public static int compute(int value) {
        // An int is its own hash, as with Integer.hashCode.
        return value;
    }

    public static int compute(Object value) {
        return Objects.hashCode(value);
    }
}
