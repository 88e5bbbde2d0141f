/*
 * Replacement of the maker's execution library, written from the project's callers.
 */
package com.soltevo.common.execution;

/**
 * Creates {@link ShellExecutor}s (usable as Spring factory methods).
 */
public final class ShellExecutorFactory {

    private ShellExecutorFactory() {
    }

    /**
     * @return an executor that runs commands as the user of this process
     */
    public static ShellExecutor createShellExecutor() {
        return new LocalShellExecutor();
    }

    /**
     * @return an executor that runs commands as the given user (the plain executor when that is the user of this
     *         process)
     */
    public static ShellExecutor createUserSwitchingShellExecutor(String userName) {
        if (userName == null || userName.isEmpty()) {
            throw new IllegalArgumentException("no user name");
        }
        if (userName.equals(System.getProperty("user.name"))) {
            return createShellExecutor();
        }
        return new UserSwitchingShellExecutor(userName, new LocalShellExecutor());
    }
}
