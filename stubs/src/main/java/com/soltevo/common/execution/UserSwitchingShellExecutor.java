/*
 * Replacement of the maker's execution library, written from the project's callers.
 */
package com.soltevo.common.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each command as another user: through {@code runuser} when this process runs as root, else through
 * {@code su} (which, with no terminal and standard input closed, only works where su asks for no password).
 * Results name the command as it was given, not the wrapper.
 */
class UserSwitchingShellExecutor implements ShellExecutor {

    private final String userName;
    private final LocalShellExecutor local;

    UserSwitchingShellExecutor(String userName, LocalShellExecutor local) {
        this.userName = userName;
        this.local = local;
    }

    @Override
    public ShellResult execute(ShellCommand command) {
        return local.run(wrap(command), command, 0);
    }

    @Override
    public ShellResult execute(ShellCommand command, long timeoutMillis) {
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeout must be positive: " + timeoutMillis);
        }
        return local.run(wrap(command), command, timeoutMillis);
    }

    ShellCommand wrap(ShellCommand command) {
        List<String> argv = new ArrayList<String>();
        String runuser = LocalShellExecutor.findExecutable("runuser");
        if ("root".equals(System.getProperty("user.name")) && runuser != null) {
            argv.add(runuser);
            argv.add("-u");
            argv.add(userName);
            argv.add("--");
            argv.addAll(command.getCommandLine());
        } else {
            String su = LocalShellExecutor.findExecutable("su");
            argv.add(su == null ? "su" : su);
            argv.add("-s");
            argv.add("/bin/sh");
            argv.add("-c");
            argv.add(command.getUserFacingCommand());
            argv.add(userName);
        }
        return new ShellCommand(argv.toArray(new String[0]));
    }

    @Override
    public String toString() {
        return "shell executor running as " + userName;
    }
}
