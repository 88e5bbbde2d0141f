/*
 * Asks a SnapDrivePollee for a job's status until it reports COMPLETED or ABORTED, sleeping
 * between queries with a delay that grows by a constant factor up to a cap. It then fetches the
 * job result and passes any message it carries to SnapDriveClientInvocationHandler.checkMessage
 * before returning it. Delay settings come from a ConfigBundle, a single fixed value or explicit
 * arguments, and all paths are validated in the three-argument constructor. Each poll call keeps
 * its own sleep time and attempt count, so one poller can serve several calls.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;
import com.soltevo.snapfile.logging.MsgKey;

public class SnapDrivePoller<T extends JobResult>
{
    public static final ConfigProperty<Long> PROPERTY_MIN_SLEEP_TIME_IN_MILLIS = ConfigProperty.longProperty("poller.minSleepTimeInMillis", 750L);
    public static final ConfigProperty<Long> PROPERTY_MAX_SLEEP_TIME_IN_MILLIS = ConfigProperty.longProperty("poller.maxSleepTimeInMillis", 30000L);
    public static final ConfigProperty<Double> PROPERTY_BACKOFF_FACTOR = new ConfigProperty<Double>(Double.class, "poller.backoffFactor", 1.03d);

    private static final int LOG_INTERVAL = 10;

    private static final NALogger logger = NALogger.getLogger(SnapDrivePoller.class);

    private final long minSleepTimeInMillis;
    private final long maxSleepTimeInMillis;
    private final double backoffFactor;

    public SnapDrivePoller(ConfigBundle configBundle)
    {
        this(PROPERTY_MIN_SLEEP_TIME_IN_MILLIS.lookup(configBundle), PROPERTY_MAX_SLEEP_TIME_IN_MILLIS.lookup(configBundle), PROPERTY_BACKOFF_FACTOR.lookup(configBundle));
    }

    public SnapDrivePoller(long sleepTimeInMillis)
    {
        // Equal min and max with a factor of 1.0 keep every wait at sleepTimeInMillis.
        this(sleepTimeInMillis, sleepTimeInMillis, 1.0);
    }

    public SnapDrivePoller(long minSleepTimeInMillis, long maxSleepTimeInMillis, double backoffFactor)
    {
        // Accepted ranges are min > 0, max >= min and factor >= 1.0, so equal values pass.
        if (minSleepTimeInMillis <= 0)
        {
            throw new IllegalArgumentException(String.format("minSleepTimeInMillis (%d) must be greater than 0", minSleepTimeInMillis));
        }
        if (maxSleepTimeInMillis < minSleepTimeInMillis)
        {
            throw new IllegalArgumentException(String.format("maxSleepTimeInMillis (%d) must be greater than minSleepTimeInMillis (%d)", maxSleepTimeInMillis, minSleepTimeInMillis));
        }
        if (backoffFactor < 1.0)
        {
            throw new IllegalArgumentException(String.format("backoffFactor (%f) must be greater than 1", backoffFactor));
        }

        this.minSleepTimeInMillis = minSleepTimeInMillis;
        this.maxSleepTimeInMillis = maxSleepTimeInMillis;
        this.backoffFactor = backoffFactor;
    }

    /**
     * Polls <tt>pollee</tt> for <tt>jobId</tt> at a rate described by this poller.
     */
    public T poll(SnapDrivePollee pollee, String jobId)
    {
        long sleepTime = minSleepTimeInMillis;
        int attemptNumber = 0;
        JobStatus status;

        // The status is assigned inside the condition so the value that ended the loop is still
        // there for the final log; the first query happens before any sleep.
        while (!shouldStopPolling(status = pollee.getJobStatus(jobId)))
        {
            attemptNumber++;
            // attemptNumber counts sleeps, so the 10th, 20th and later multiples of ten log the
            // current status.
            if (attemptNumber % LOG_INTERVAL == 0)
            {
                // Log every LOG_INTERVAL attempts
                logger.info(MsgKey.SNAPDRIVE_POLLING, status.value());
            }
            try
            {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e)
            {
                // Ignored; polling continues
            }
            // Truncated to long, 750 * 1.03 = 772.5 becomes 772, then 795, and so on until capped
            // at max; a short wait can stay flat, as 10 * 1.03 = 10.3 truncates back to 10.
            sleepTime = Math.min(maxSleepTimeInMillis, (long) (sleepTime * backoffFactor));
        }

        if (attemptNumber >= LOG_INTERVAL)
        {
            // Log the final status when polling took long enough to be logged
            logger.info(MsgKey.SNAPDRIVE_POLLING, status.value());
        }
        // The cast is unchecked, so a mismatched T surfaces as a ClassCastException where the
        // caller uses the result.
        T jobResult = (T) pollee.getJobResult(jobId);
        if (jobResult != null && jobResult.getMessage() != null && jobResult.getMessage().getValue() != null)
        {
            // The result is returned only if this call returns normally.
            SnapDriveClientInvocationHandler.checkMessage(jobResult.getMessage().getValue(), null);
        }
        return jobResult;
    }

    private boolean shouldStopPolling(JobStatus status)
    {
        // Any other status, including null, keeps the loop going.
        return status == JobStatus.COMPLETED || status == JobStatus.ABORTED;
    }
}
