/*
 * Records the wrapper SDK the host app runs under into the collected values. run asks
 * SdkInfoProvider for the wrapper and passes it to CollectionJob.put under the "wrapper" key. The
 * job runs once on the Worker queue and always reports done, so a missing wrapper does not change
 * the result.
 */
package integration;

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

import collection.CollectionJob;
import logging.LoggerFactory;
import wrapper.dispatch.SdkInfoProvider;

import java.util.Arrays;

/**
 * Records the wrapper SDK the host runs the SDK under, if any, in the device parameters.
 */
public final class IntegrationJob extends JobBase
{
    public static final String TAG = "Integration";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public IntegrationJob()
    {
        // Runs on the Worker queue as a one-shot job with no dependencies.
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.Worker, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new IntegrationJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Whatever getWrapper() returns is passed on as is, under the key "wrapper".
        CollectionJob.put(context, "wrapper", SdkInfoProvider.get().getWrapper());
        return ResultFactory.done();
    }
}
