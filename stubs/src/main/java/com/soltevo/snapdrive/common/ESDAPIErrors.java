/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common;

/**
 * The error codes that SnapDrive puts into {@code SDMessage.getSDError()}. Code 0 is success; a code that is not
 * listed here is an error that has no constant.
 */
public enum ESDAPIErrors {
    SDAPI_SUCCESS(0),
    SDAPI_NO_OPERATION(1),
    SDAPI_NO_HOST_ENTITY(100),
    SDAPI_CLONE_SPLIT_ALREADY_STOPPED(200),
    SDAPI_CLONE_SPLIT_STOP_FAILED(201);

    private final int code;

    ESDAPIErrors(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @throws IllegalArgumentException if no constant has this code
     */
    public static ESDAPIErrors parseCode(int code) {
        for (ESDAPIErrors error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        throw new IllegalArgumentException("Unknown SDAPI error code " + code);
    }
}
