/*
 * Persistent job on the IO queue that declares the payload-queue dependency and counts attempts
 * made on that queue. The scheduler reaches it through the overrides, which cast the state to
 * JobContext and forward to the public methods. Each run passes the current attempt number and the
 * queue to AttemptRequester.attempt, and raises the number when the requester says to; resetState
 * sets it back to 1. getTimeout registers the job as a queue listener, so adding a payload calls
 * scheduleRun and the job runs again.
 */
package app.deeplink;

import android.util.Pair;

import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobTimeouts;
import app.jobresult.JobResponse;
import app.jobresult.JobTimeout;
import app.jobresult.JobTrigger;
import app.jobstate.JobState;
import logging.LoggerFactory;
import app.payload.AttemptRequester;
import app.consent.PayloadQueue;
import app.consent.PayloadQueueListener;
import store.StorageQueueAction;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import java.util.Arrays;

public final class AttemptCountJob
        extends JobBase
        implements PayloadQueueListener {

    public final static String TAG = JobConstants.JOB_NAME_ATTEMPT_COUNT;
    public final static ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    /**
     * Attempt number passed to the requester, starting at 1; only attemptRequest raises it and
     * only resetAttempts sets it back to 1.
     */
    public int attempts = 1;

    public AttemptCountJob() {
        super("Base",
                JobConstants.CATEGORY_BASE,
                TAG,
                "",
                Arrays.asList(JobConstants.DEPENDENCY_PAYLOAD_QUEUE),
                JobType.Persistent,
                TaskQueue.IO,
                logger);
    }

    public static JobFactory create() {
        return new AttemptCountJob();
    }

    @Override
    public JobResponse run(final JobState state, final JobTrigger trigger) {
        return attemptRequest((JobContext) state, trigger);
    }

    @Override
    public void onResult(final JobState state,
                         final Object result,
                         final boolean wasSkipped,
                         final boolean wasTimedOut) {
        acceptResult((JobContext) state, (Void) result, wasSkipped, wasTimedOut);
    }

    @Override
    public void resetState(final JobState state) {
        resetAttempts((JobContext) state);
    }

    @Override
    public JobTimeout getTimeout(final JobState state) {
        return listenToQueue((JobContext) state);
    }

    @Override
    public boolean shouldSkip(final JobState state) {
        return isQueueEmpty((JobContext) state);
    }

    public JobResponse attemptRequest(final JobContext context,
                                      final JobTrigger trigger) {
        // The pair's first value says whether this run counts as a used attempt, and its second is
        // the response handed back to the scheduler. Example: attempts is 1 and first is true, so
        // the next run passes 2.
        final Pair<Boolean, JobResponse> output
                = AttemptRequester.attempt(logger, attempts, context, context.sdk.queue());
        if (output.first) {
            attempts++;
        }
        return output.second;
    }

    @Override
    public void onQueueChanged(final PayloadQueue queue,
                               final StorageQueueAction change) {
        // Only an Add action calls scheduleRun; every other StorageQueueAction is ignored.
        if (change == StorageQueueAction.Add) {
            scheduleRun();
        }
    }

    /**
     * Nothing is kept from the result, skip or timeout, so the attempt count stays as the last run
     * left it.
     */
    public void acceptResult(final JobContext context,
                             final Void result,
                             final boolean wasSkipped,
                             final boolean wasTimedOut) {
    }

    /**
     * Reached through resetState; the next run passes 1 to the requester again.
     */
    public void resetAttempts(final JobContext context) {
        attempts = 1;
    }

    public JobTimeout listenToQueue(final JobContext context) {
        // The job registers itself as a queue listener each time its timeout is asked for, and
        // it reports no time limit.
        context.sdk.queue().addListener(this);
        return JobTimeouts.none();
    }

    public boolean isQueueEmpty(final JobContext context) {
        // True while the queue holds nothing: the job then finishes without running.
        return context.sdk.queue().length() == 0;
    }
}
