/*
 * Unchecked exception for failed SnapDrive calls, covering translated SOAP faults and SnapDrive
 * error messages.
 */
package com.soltevo.snapfile.snapdrive;

public class SnapDriveException extends RuntimeException {
    public SnapDriveException(final Throwable cause) {
        super(cause);
    }

    public SnapDriveException(final String message) {
        super(message);
    }

    public SnapDriveException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
