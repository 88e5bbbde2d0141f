/*
 * Replacement of the maker's execution library, written from the project's callers.
 */
package com.soltevo.common.execution;

/**
 * Thrown when a command cannot be run at all (it cannot be started, it times out, the wait is interrupted).
 * A command that runs and exits with a non-zero code is not an error at this level: see
 * {@link ShellResult#isNonZeroExitCode()}.
 */
public class ProcessExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProcessExecutionException() {
        super();
    }

    public ProcessExecutionException(String message) {
        super(message);
    }

    public ProcessExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessExecutionException(Throwable cause) {
        super(cause);
    }
}
