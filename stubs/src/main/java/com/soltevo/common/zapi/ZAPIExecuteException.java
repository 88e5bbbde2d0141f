/*
 * Replacement of the maker's ZAPI library, written from the project's callers.
 */
package com.soltevo.common.zapi;

/**
 * A ZAPI request could not be executed.
 */
public class ZAPIExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZAPIExecuteException(String message) {
        super(message);
    }

    public ZAPIExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
