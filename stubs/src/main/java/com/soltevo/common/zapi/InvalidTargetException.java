/*
 * Replacement of the maker's ZAPI library, written from the project's callers.
 */
package com.soltevo.common.zapi;

/**
 * The target storage system of a ZAPI executor is not valid.
 */
public class InvalidTargetException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTargetException(String message) {
        super(message);
    }
}
