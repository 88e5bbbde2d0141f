/*
 * Stand-in for Oracle ASMLib (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.platform.asmlib;

/**
 * An ASMLib failure. The message of an "unknown disk" failure contains the code of
 * {@link com.soltevo.oracle.logging.MsgKey#ASMLIB_UNKNOWN_A_S_M_LIB_DISK}.
 */
public class ASMLibException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ASMLibException(String message) {
        super(message);
    }

    public ASMLibException(String message, Throwable cause) {
        super(message, cause);
    }
}
