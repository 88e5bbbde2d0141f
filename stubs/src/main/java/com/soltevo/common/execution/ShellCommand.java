/*
 * Replacement of the maker's execution library, written from the project's callers.
 */
package com.soltevo.common.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A command line as an argument vector: the first item is the executable, the others its arguments.
 * No shell is involved when it runs, so arguments need no quoting.
 */
public class ShellCommand {

    private static final Pattern SAFE_ARGUMENT = Pattern.compile("[A-Za-z0-9_@%+=:,./-]+");

    private final List<String> commandLine = new ArrayList<String>();

    public ShellCommand(String... argv) {
        if (argv == null || argv.length == 0) {
            throw new IllegalArgumentException("A command needs at least the executable");
        }
        append(argv);
    }

    /**
     * Adds arguments at the end of the command line.
     */
    public void append(String... args) {
        for (String arg : args) {
            if (arg == null) {
                throw new IllegalArgumentException("null argument for command " + commandLine);
            }
            commandLine.add(arg);
        }
    }

    /**
     * @return the argument vector (executable first), read-only
     */
    public List<String> getCommandLine() {
        return Collections.unmodifiableList(commandLine);
    }

    /**
     * @return the command line as a user would type it in a POSIX shell: the arguments separated by spaces,
     *         an argument that holds spaces or other special characters in single quotes
     */
    public String getUserFacingCommand() {
        StringBuilder sb = new StringBuilder();
        for (String arg : commandLine) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(quote(arg));
        }
        return sb.toString();
    }

    static String quote(String arg) {
        if (SAFE_ARGUMENT.matcher(arg).matches()) {
            return arg;
        }
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ShellCommand && commandLine.equals(((ShellCommand) obj).commandLine);
    }

    @Override
    public int hashCode() {
        return commandLine.hashCode();
    }

    @Override
    public String toString() {
        return getUserFacingCommand();
    }
}
