package com.soltevo.snapfile.snapdrive;

/**
 * An exception which represents the case where checking the result of an *Async call throws an
 * {@link SnapDriveMessageException}. In that case, the client call should still have succeeded, and
 * there might still be a usable result available from {@link #getJobResult()}.
 * 
 */
public class SnapDrivePolleeMessageException extends SnapDriveException
{
    /**
     * Transient, so the job result is skipped by Java serialization and reads back as null after
     * deserialization.
     */
    private final transient Object jobResult;

    public SnapDrivePolleeMessageException(SnapDriveMessageException cause, Object jobResult)
    {
        super(cause.getLocalizedMessage(), cause);
        this.jobResult = jobResult;
    }

    public Object getJobResult()
    {
        return jobResult;
    }

    public SnapDriveMessageException getSnapDriveMessageException()
    {
        // The cast holds because the only constructor always passes a SnapDriveMessageException as
        // the cause.
        return (SnapDriveMessageException) getCause();
    }
}
