package net.brirodor.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named string variables whose values may reference each other as <code>${name}</code>.
 */
public class ReplacementMapper {
    private final Map<String, String> variables = new LinkedHashMap<String, String>();

    public ReplacementMapper() {
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    /**
     * Returns value with each known reference replaced by its expanded value. References to unknown
     * variables, to name itself or to a variable already being expanded stay as written.
     */
    public String expandVariable(String name, String value) {
        Set<String> active = new HashSet<String>();
        active.add(name);
        return expand(value, active);
    }

    private String expand(String value, Set<String> active) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int start;
        int end;
        while ((start = value.indexOf("${", pos)) >= 0 && (end = value.indexOf('}', start + 2)) >= 0) {
            sb.append(value, pos, start);
            String ref = value.substring(start + 2, end);
            String replacement = variables.get(ref);
            if (replacement != null && active.add(ref)) {
                sb.append(expand(replacement, active));
                active.remove(ref);
            }
            else {
                sb.append(value, start, end + 1);
            }
            pos = end + 1;
        }
        return sb.append(value, pos, value.length()).toString();
    }
}
