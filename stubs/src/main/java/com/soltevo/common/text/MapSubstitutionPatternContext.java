/*
 * Replacement of the maker's text library, written from the project's callers.
 */
package com.soltevo.common.text;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link SubstitutionPatternContext} backed by a map from variable name to value.
 */
public class MapSubstitutionPatternContext implements SubstitutionPatternContext {

    private final Map<String, String> values;

    public MapSubstitutionPatternContext(Map<String, String> values) {
        this.values = values == null ? new HashMap<>() : new HashMap<>(values);
    }

    @Override
    public String getValue(String variableName) {
        return values.get(variableName);
    }
}
