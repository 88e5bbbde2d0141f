package com.soltevo.snapfile.snapdrive;

import com.soltevo.common.execution.ProcessExecutionException;

/**
 * This class is a special case of the {@link ProcessExecutionException} that allows callers to find
 * out if the execution exception originated from a failure to find a SnapDrive snapshot.
 */
public abstract class SnapDriveExecutionException extends ProcessExecutionException {
    /**
     * Constructors are protected because only concrete subclasses can be created, and each must
     * answer isSnapshotNotFoundError.
     */
    protected SnapDriveExecutionException() {
        super();
    }

    protected SnapDriveExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    protected SnapDriveExecutionException(final String message) {
        super(message);
    }

    protected SnapDriveExecutionException(final Throwable cause) {
        super(cause);
    }

    /**
     * This method tells callers if the SnapDrive exception originated from a failure to find a
     * SnapDrive snapshot.
     *
     * @return <code>true</code> if the SnapDrive exception is a result of a snapshot not found,
     *         <code>false</code> otherwise.
     */
    public abstract boolean isSnapshotNotFoundError();
}
