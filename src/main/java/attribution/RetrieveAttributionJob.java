/*
 * Each listener gets its own job through create. It lists AttributionJob.TAG as its dependency and
 * runs on the worker queue, reads the attribution from the SDK context, and posts the callback to
 * the runtime's main thread. It returns done at once, without waiting for the listener to run.
 */
package attribution;

import androidx.annotation.NonNull;

import app.attribution.InstallAttribution;
import app.attribution.InstallAttributionListener;
import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Hands the listener the install attribution once the attribution job is done, on the main thread.
 */
public final class RetrieveAttributionJob extends JobBase
{
    public static final String TAG = "RetrieveAttribution";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    @NonNull final InstallAttributionListener listener;

    public RetrieveAttributionJob(@NonNull final InstallAttributionListener listener)
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(AttributionJob.TAG), JobType.OneShot, TaskQueue.Worker, logger);
        this.listener = listener;
    }

    @NonNull
    public static JobFactory create(@NonNull final InstallAttributionListener listener)
    {
        return new RetrieveAttributionJob(listener);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Read on the worker thread before posting, so the listener gets the value as it was when
        // the job ran.
        final InstallAttribution attribution = context.sdk.attribution().getInstallAttribution();
        context.runtime.getMainThread().post(() -> listener.onInstallAttribution(attribution));
        return ResultFactory.done();
    }
}
