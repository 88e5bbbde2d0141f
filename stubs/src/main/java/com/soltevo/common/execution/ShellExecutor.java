/*
 * Replacement of the maker's execution library, written from the project's callers.
 */
package com.soltevo.common.execution;

/**
 * Runs commands synchronously. A non-zero exit code is returned in the {@link ShellResult}, never thrown;
 * {@link ProcessExecutionException} means the command could not be run or did not finish in time.
 */
public interface ShellExecutor {

    ShellResult execute(ShellCommand command);

    /**
     * Like {@link #execute(ShellCommand)}, but kills the command and throws {@link ProcessExecutionException}
     * when it has not finished after the given time.
     */
    ShellResult execute(ShellCommand command, long timeoutMillis);
}
