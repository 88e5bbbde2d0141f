/*
 * Thrown by AixLogicalVolumeListResult when its shell output cannot be used.
 */
package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.execution.ProcessExecutionException;

public class LsvgExecutionException extends ProcessExecutionException {
    public LsvgExecutionException(String message) {
        super(message);
    }
}
