/*
 * Runs once per start on the IO queue with no jobs to wait for, asking Play services for the
 * advertising id and handing the result, or null on any failure, to the profile's identity. The
 * job that sends the install lists this job by name among its dependencies.
 */
package w1;

import androidx.annotation.NonNull;

import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;

import java.util.Collections;

/**
 * Reads the Google advertising id at each start (a blocking call, so on the IO queue) and stores
 * it with the identity; the id is null when Play services cannot give one.
 */
public final class AdvertisingIdJob extends JobBase
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("GoogleTracking", JobConstants.JOB_NAME_ADVERTISING_ID);

    public AdvertisingIdJob()
    {
        // No dependencies and an empty group, so it can start as soon as the job manager runs; the
        // IO queue keeps the blocking Play services call off the worker queue.
        super("GoogleTracking", JobConstants.CATEGORY_BASE, JobConstants.JOB_NAME_ADVERTISING_ID, "",
                Collections.emptyList(), JobType.OneShot, TaskQueue.IO, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new AdvertisingIdJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Stays null if any step below throws, including a missing Play services library, so the
        // identity is still written once per run.
        String advertisingId = null;
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.runtime.getContext());
            advertisingId = info.getId();
            // Only the limit-ad-tracking flag is logged, not the id itself.
            logger.m("Advertising id read, limit ad tracking " + info.isLimitAdTrackingEnabled());
        } catch (final Throwable e) {
            logger.m("Unable to read the advertising id. " + LoggerFactory.describeThrowable(e));
        }
        // Written after the try so both the success and the failure paths store a value.
        context.profile.getIdentity().setAdvertisingId(advertisingId);
        return ResultFactory.done();
    }
}
