/*
 * Replacement of the maker's command-line library, written from the project's callers.
 */
package com.soltevo.common.cli.enumeration;

import java.util.Locale;

/**
 * The user types the enum constant name in lower case ({@code FALLBACK} is {@code fallback}).
 */
public class LowerCaseCliEnumTransformer implements CliEnumTransformer {

    @Override
    public <E extends Enum<E>> E transform(Class<E> type, String token) {
        for (E constant : type.getEnumConstants()) {
            if (render(constant).equals(token)) {
                return constant;
            }
        }
        return null;
    }

    @Override
    public String render(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
