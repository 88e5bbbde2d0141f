/*
 * Replacement of the maker's command-line library, written from the project's callers.
 */
package com.soltevo.common.cli.invocation;

/**
 * Base of an object whose {@link com.soltevo.common.cli.CliCommand} methods are run by {@link CliInvocation}.
 */
public abstract class AbstractCliInvocable {

    /**
     * @return the name shown in usage and error messages
     */
    protected abstract String getExecutableName();

    /**
     * @return the exit code after a command method returned normally
     */
    public abstract int exitCode();
}
