/*
 * Sets the install state's launch-sent flag when the identity reports an install and the flag is
 * still false; it queues no payload. The job is one-shot, runs on the worker queue and depends on
 * SDK init.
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

import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Marks the first launch as sent once the install has gone out.
 */
public final class SpecialSessionJob extends JobBase
{
    public static final String TAG = "SpecialSession";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public SpecialSessionJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(JobConstants.DEPENDENCY_SDK_INIT), JobType.OneShot, TaskQueue.Worker, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new SpecialSessionJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Before the install has gone out, the flag stays false so that a later start can set it;
        // once it is true, the write is skipped.
        if (context.profile.getIdentity().isInstalled() && !context.profile.getInstallState().isLaunchSent()) {
            context.profile.getInstallState().setLaunchSent(true);
        }
        return ResultFactory.done();
    }
}
