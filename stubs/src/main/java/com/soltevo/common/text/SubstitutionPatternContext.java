/*
 * Replacement of the maker's text library, written from the project's callers.
 */
package com.soltevo.common.text;

/**
 * Supplies the values of the variables of a {@link SubstitutionPattern}.
 */
public interface SubstitutionPatternContext {

    /**
     * @return the value of the variable, or null when the context has none
     */
    String getValue(String variableName);
}
