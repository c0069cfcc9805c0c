/*
 * Keeps variable definitions in insertion order, finds one by name with a linear scan, and can
 * reorder them by name.
 */
package net.brirodor.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A list of variable definitions for a {@link ReplacementMapper}.
 */
public class ReplacementMapperConfig {
    private final List<ReplacementMapperVariable> variables = new ArrayList<ReplacementMapperVariable>();

    public ReplacementMapperConfig() {
    }

    public ReplacementMapperVariable getVariable(String name) {
        for (ReplacementMapperVariable variable : variables) {
            // Objects.equals allows a null name; when names repeat, the earliest entry in the list
            // wins.
            if (Objects.equals(variable.getName(), name)) {
                return variable;
            }
        }
        return null;
    }

    public void addVariable(ReplacementMapperVariable variable) {
        // Existing names are not checked, so adding the same name twice keeps both entries.
        variables.add(variable);
    }

    public void sort() {
        // Names must be non-null here, since the comparator calls compareTo on them.
        variables.sort(Comparator.comparing(ReplacementMapperVariable::getName));
    }
}
