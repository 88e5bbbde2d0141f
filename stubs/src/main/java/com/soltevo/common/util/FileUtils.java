/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

import java.io.File;

/**
 * Static file helpers.
 */
public final class FileUtils {

    private static final long POLL_INTERVAL_MILLIS = 100;

    private FileUtils() {
    }

    /**
     * Waits until the file exists or the timeout has passed.
     *
     * @return true when the file exists
     */
    public static boolean waitForFileToAppear(File file, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        while (!file.exists()) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0 || Thread.currentThread().isInterrupted()) {
                return file.exists();
            }
            Utils.sleep(Math.min(POLL_INTERVAL_MILLIS, remaining));
        }
        return true;
    }
}
