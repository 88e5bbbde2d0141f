/*
 * Replacement of the maker's execution library, written from the project's callers.
 */
package com.soltevo.common.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a finished command left: its exit code and its standard output and standard error, split into lines.
 */
public class ShellResult {

    private final ShellCommand commandExecuted;
    private final int exitCode;
    private final List<String> stdOut;
    private final List<String> stdErr;

    public ShellResult(ShellCommand commandExecuted, int exitCode, List<String> stdOut, List<String> stdErr) {
        this.commandExecuted = commandExecuted;
        this.exitCode = exitCode;
        this.stdOut = Collections.unmodifiableList(new ArrayList<String>(stdOut));
        this.stdErr = Collections.unmodifiableList(new ArrayList<String>(stdErr));
    }

    public ShellCommand getCommandExecuted() {
        return commandExecuted;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isNonZeroExitCode() {
        return exitCode != 0;
    }

    public List<String> getStdOut() {
        return stdOut;
    }

    public List<String> getStdErr() {
        return stdErr;
    }

    /**
     * @return the lines of standard output followed by those of standard error
     */
    public List<String> getAllOut() {
        List<String> all = new ArrayList<String>(stdOut.size() + stdErr.size());
        all.addAll(stdOut);
        all.addAll(stdErr);
        return Collections.unmodifiableList(all);
    }

    public String allOutAsString() {
        return String.join("\n", getAllOut());
    }

    public String stdErrAsString() {
        return String.join("\n", stdErr);
    }

    @Override
    public String toString() {
        return "'" + commandExecuted + "' exited with " + exitCode;
    }
}
