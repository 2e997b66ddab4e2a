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

import collection.CollectionJob;
import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Records whether the app limits ad tracking.
 */
public final class LimitAdTrackingJob extends JobBase
{
    public static final String TAG = "LimitAdTracking";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    final boolean enabled;

    public LimitAdTrackingJob(final boolean enabled)
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.Worker, logger);
        this.enabled = enabled;
    }

    @NonNull
    public static JobFactory create(final boolean enabled)
    {
        return new LimitAdTrackingJob(enabled);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        CollectionJob.put(context, "app_limit_ad_tracking", enabled);
        return ResultFactory.done();
    }
}
