/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

/**
 * A checked failure of a platform operation.
 */
public class PlatformException extends Exception {

    private static final long serialVersionUID = 1L;

    public PlatformException(String message, Throwable cause) {
        super(message, cause);
    }
}
