/*
 * Copies the stored default event parameters into the install state's event parameters, which are
 * the ones payloads carry. The profile is read at run time, so the defaults stored before the job
 * runs are the ones it writes. Unlike DefaultParameterJob, it leaves the defaults themselves
 * untouched. It runs once on the Worker queue and always reports done.
 */
package event;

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
 * Puts the stored default event parameters into the event parameters the payloads carry.
 */
public final class DefaultParametersJob extends JobBase
{
    public static final String TAG = "DefaultParameters";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public DefaultParametersJob()
    {
        // Runs on the Worker queue as a one-shot job with no dependencies.
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.Worker, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new DefaultParametersJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Hands over the map returned by getDefaultParameters(); no copy is taken in this method.
        context.profile.getInstallState().setEventParameters(context.profile.getDefaultParameters().getDefaultParameters());
        return ResultFactory.done();
    }
}
