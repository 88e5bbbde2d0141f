/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.util.Locale;

/**
 * Creates the {@link OperatingSystem} of this machine (usable as a Spring factory method).
 */
public final class OperatingSystemFactory {

    private OperatingSystemFactory() {
    }

    /**
     * @throws UnsupportedOperationException on an operating system other than Linux
     */
    public static OperatingSystem createOperatingSystem() {
        String name = System.getProperty("os.name");
        if (name != null && name.toLowerCase(Locale.ROOT).startsWith("linux")) {
            return new LinuxOperatingSystem();
        }
        throw new UnsupportedOperationException("Unsupported operating system: " + name);
    }
}
