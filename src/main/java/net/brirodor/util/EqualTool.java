/*
 * Equality overloads for primitives and objects; the object form compares two nulls as equal.
 */
package net.brirodor.util;

import java.util.Objects;

/**
 * Null-safe equality helpers; arrays compare by content.
 */
public final class EqualTool {
    private EqualTool() {
    }

    public static boolean equals(boolean first, boolean second) {
        return first == second;
    }

    public static boolean equals(int first, int second) {
        return first == second;
    }

    /**
     * Objects.deepEquals compares arrays by content, so {1, 2} equals another {1, 2}, where
     * Object.equals would say false.
     */
    public static boolean equals(Object first, Object second) {
        return Objects.deepEquals(first, second);
    }
}
