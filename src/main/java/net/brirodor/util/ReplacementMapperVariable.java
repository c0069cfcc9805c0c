/*
 * An immutable name and value; both may be null, and with no equals or hashCode, lookups in
 * ReplacementMapperConfig go by name.
 */
package net.brirodor.util;

/**
 * A named variable definition with its value.
 */
public final class ReplacementMapperVariable {
    private final String name;
    private final String value;

    public ReplacementMapperVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
