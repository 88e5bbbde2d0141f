/*
 * Replacement of the maker's text library, written from the project's callers.
 */
package com.soltevo.common.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A text pattern with variables written as <code>{name}</code>, rendered by substituting the values from a
 * {@link SubstitutionPatternContext}. A <code>}</code> outside a variable is literal text.
 */
public final class SubstitutionPattern {

    private static final String VARIABLE_START_TOKEN = "{";
    private static final String VARIABLE_END_TOKEN = "}";

    private final String pattern;
    /** Literal text and variables, in order; variables are the odd-indexed entries. */
    private final List<String> segments;
    private final Set<String> variableNames;

    private SubstitutionPattern(String pattern, List<String> segments, Set<String> variableNames) {
        this.pattern = pattern;
        this.segments = segments;
        this.variableNames = Collections.unmodifiableSet(variableNames);
    }

    public static String getDefaultVariableStartToken() {
        return VARIABLE_START_TOKEN;
    }

    public static String getDefaultVariableEndToken() {
        return VARIABLE_END_TOKEN;
    }

    /**
     * Parses a pattern.
     *
     * @param allowedVariableNames the variables the pattern may use (null: any)
     * @param requiredVariableNames the variables the pattern must use (null: none)
     * @throws IllegalArgumentException when the pattern is malformed, uses a variable that is not allowed or lacks a
     *             required one
     */
    public static SubstitutionPattern compile(String pattern, Set<String> allowedVariableNames,
            Set<String> requiredVariableNames) {
        if (pattern == null) {
            throw new IllegalArgumentException("The pattern is missing");
        }
        List<String> segments = new ArrayList<>();
        Set<String> variableNames = new LinkedHashSet<>();
        int position = 0;
        while (true) {
            int start = pattern.indexOf(VARIABLE_START_TOKEN, position);
            if (start < 0) {
                segments.add(pattern.substring(position));
                break;
            }
            int end = pattern.indexOf(VARIABLE_END_TOKEN, start + VARIABLE_START_TOKEN.length());
            if (end < 0) {
                throw new IllegalArgumentException("Unterminated variable at position " + start + " in pattern '"
                        + pattern + "'");
            }
            String name = pattern.substring(start + VARIABLE_START_TOKEN.length(), end).trim();
            if (name.isEmpty() || name.contains(VARIABLE_START_TOKEN)) {
                throw new IllegalArgumentException("Invalid variable at position " + start + " in pattern '"
                        + pattern + "'");
            }
            if (allowedVariableNames != null && !allowedVariableNames.contains(name)) {
                throw new IllegalArgumentException("Variable '" + name + "' is not allowed in pattern '" + pattern
                        + "'; allowed variables: " + new TreeSet<>(allowedVariableNames));
            }
            segments.add(pattern.substring(position, start));
            segments.add(name);
            variableNames.add(name);
            position = end + VARIABLE_END_TOKEN.length();
        }
        if (requiredVariableNames != null) {
            for (String required : requiredVariableNames) {
                if (!variableNames.contains(required)) {
                    throw new IllegalArgumentException("Pattern '" + pattern + "' must use variable '" + required
                            + "'");
                }
            }
        }
        return new SubstitutionPattern(pattern, segments, variableNames);
    }

    /**
     * @return the names of the variables the pattern uses
     */
    public Set<String> getVariableNames() {
        return variableNames;
    }

    /**
     * @throws IllegalArgumentException when the context has no value for a variable of the pattern
     */
    public String render(SubstitutionPatternContext context) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (i % 2 == 0) {
                text.append(segment);
            } else {
                String value = context.getValue(segment);
                if (value == null) {
                    throw new IllegalArgumentException("No value for variable '" + segment + "' of pattern '"
                            + pattern + "'");
                }
                text.append(value);
            }
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return pattern;
    }
}
