/*
 * Writes three SDK fields into the collected device parameters through CollectionJob.put: the
 * version from BuildConfig, the build date from SdkInfoProvider, and the fixed platform "android".
 * The job is one-shot, runs on the worker queue and passes CollectionJobs.ALL as its dependency
 * list.
 */
package jobs;

import androidx.annotation.NonNull;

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
import com.kochava.measurement.base.BuildConfig;

import collection.CollectionJob;
import collection.CollectionJobs;
import logging.LoggerFactory;
import wrapper.dispatch.SdkInfoProvider;

/**
 * Adds what describes the SDK itself to the device parameters, once every collection job is done.
 */
public final class DefaultCollectionJob extends JobBase
{
    public static final String TAG = "DefaultCollection";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public DefaultCollectionJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", CollectionJobs.ALL, JobType.OneShot, TaskQueue.Worker, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new DefaultCollectionJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Each put is a separate write to the same context, so the three keys are set
        // independently and their order does not matter.
        CollectionJob.put(context, "sdk_version", BuildConfig.SDK_VERSION);
        CollectionJob.put(context, "sdk_build_date", SdkInfoProvider.get().getBuildDate());
        CollectionJob.put(context, "platform", "android");
        return ResultFactory.done();
    }
}
