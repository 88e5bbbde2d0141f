/*
 * Replacement of the maker's command-line library, written from the project's callers.
 */
package com.soltevo.common.cli.enumeration;

/**
 * Maps command-line tokens to enum constants and back (for the usage text).
 * Implementations need a public no-argument constructor.
 */
public interface CliEnumTransformer {

    /**
     * @return the constant of {@code type} the user means by {@code token}, or null if there is none
     */
    <E extends Enum<E>> E transform(Class<E> type, String token);

    /**
     * @return the token the user types for {@code value}
     */
    String render(Enum<?> value);
}
