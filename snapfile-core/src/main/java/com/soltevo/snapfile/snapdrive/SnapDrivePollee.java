package com.soltevo.snapfile.snapdrive;

import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;

/**
 * This interface defines the methods that allow us to get information about a SnapDrive job.
 */
public interface SnapDrivePollee {
    /**
     * This method returns the current status (execution, etc.) of a SnapDrive job.
     *
     * @param jobId The job ID for which the status is being requested.
     * @return The job status (execution, etc.).
     */
    JobStatus getJobStatus(final String jobId);

    /**
     * This method returns the result of a SnapDrive job.  This method is valid to call only if the
     * job is complete as reported by {@link #getJobStatus}
     *
     * @param jobId The job ID for which the result is being requested.
     * @return The job result (success or failure, results, etc.)
     */
    JobResult getJobResult(final String jobId);
}
