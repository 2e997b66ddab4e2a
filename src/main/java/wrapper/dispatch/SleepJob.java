/*
 * A one-shot worker job in the control group that sets the lifecycle's stopped state from the flag
 * it was made with, true to sleep and false to wake, and logs which. Being in the control group is
 * what lets it run while the SDK sleeps, so a wake request can still get through.
 */
package wrapper.dispatch;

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

import java.util.Collections;

/**
 * Puts the SDK to sleep (no job but control jobs starts) or wakes it.
 */
public final class SleepJob extends JobBase
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "Sleep");

    private final boolean sleep;

    public SleepJob(final boolean sleep)
    {
        // No dependencies, so a sleep or wake request does not wait on any other job.
        super("Base", JobConstants.CATEGORY_BASE, "Sleep", JobConstants.GROUP_CONTROL, Collections.emptyList(),
                JobType.OneShot, TaskQueue.Worker, logger);
        this.sleep = sleep;
    }

    @NonNull
    public static JobFactory create(final boolean sleep)
    {
        return new SleepJob(sleep);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        ((JobContext) state).lifecycle.setStopped(sleep);
        // Logged after the state change, so the message reflects what the lifecycle was just set
        // to.
        logger.i(sleep ? "Sleeping" : "Awake");
        return ResultFactory.done();
    }
}
