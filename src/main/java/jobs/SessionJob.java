/*
 * Once per start, after SDK init, offers a SessionBegin payload built by AttemptRequester to the
 * session queue when that payload type is enabled. QueueWorkerJob sends it after any queued
 * updates and identity links, because the session queue comes last in its list. The job runs on
 * the IO queue.
 */
package jobs;

import androidx.annotation.NonNull;

import app.consent.PayloadType;
import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;
import app.payload.AttemptRequester;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Queues the session begin of this start, when the config enables sessions.
 */
public final class SessionJob extends JobBase
{
    public static final String TAG = "Session";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public SessionJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(JobConstants.DEPENDENCY_SDK_INIT), JobType.OneShot, TaskQueue.IO, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new SessionJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // When SessionBegin is disabled, nothing is queued and the job still reports done.
        if (context.settings.isEnabled(PayloadType.SessionBegin)) {
            context.profile.getSessionQueue().offer(AttemptRequester.build(context, PayloadType.SessionBegin));
        }
        return ResultFactory.done();
    }
}
