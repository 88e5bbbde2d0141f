/*
 * Replacement of the maker's command-line library, written from the project's callers.
 */
package com.soltevo.common.cli.validator;

/**
 * Checks applied to a {@link com.soltevo.common.cli.CliParameter}: {@code NOT_NULL} makes the option required,
 * {@code NUMERIC} requires an integer value.
 */
public enum ValidatorType {
    NOT_NULL,
    NUMERIC
}
