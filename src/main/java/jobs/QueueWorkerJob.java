/*
 * A persistent job that makes one payload attempt per run over the queues returned by queues().
 * run takes the first non-empty queue in list order and passes it to AttemptRequester.attempt with
 * the current attempt count. A completed attempt becomes an immediate rerun while any queue still
 * holds payloads. getTimeout registers the job as a listener on each queue, and onQueueChanged
 * schedules a run when a payload is added. The attempts counter carries over between runs until
 * resetState sets it back to 1.
 */
package jobs;

import android.util.Pair;

import androidx.annotation.NonNull;

import app.consent.PayloadQueue;
import app.consent.PayloadQueueListener;
import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobTimeouts;
import app.jobresult.JobResponse;
import app.jobresult.JobTimeout;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;
import app.payload.AttemptRequester;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;
import store.StorageQueueAction;

import java.util.Arrays;
import java.util.List;

/**
 * Sends the queued updates, identity links and sessions, oldest first, retrying as the sender says.
 */
public class QueueWorkerJob extends JobBase implements PayloadQueueListener
{
    public static final String TAG = "QueueWorker";
    /**
     * Starts at 1 and grows only when an attempt's result asks for it to be counted.
     */
    private int attempts = 1;

    public QueueWorkerJob()
    {
        this(TAG);
    }

    protected QueueWorkerJob(@NonNull final String name)
    {
        super("Base", JobConstants.CATEGORY_BASE, name, "", Arrays.asList(JobConstants.DEPENDENCY_PAYLOAD_QUEUE), JobType.Persistent, TaskQueue.IO,
                LoggerFactory.getInstance().buildClassLogger("Base", name));
    }

    @NonNull
    public static JobFactory create()
    {
        return new QueueWorkerJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        for (final PayloadQueue queue : queues(context)) {
            if (!queue.isEmpty()) {
                // The pair's first element says whether to count another attempt; the second is
                // the response to return.
                final Pair<Boolean, JobResponse> output = AttemptRequester.attempt(logger, attempts, context, queue);
                // Only the first non-empty queue is tried per run. Example: the updates queue is
                // empty and the identity link queue holds two payloads; the first is attempted,
                // completes, shouldSkip is false, and retryAfter(0) makes the next run take the
                // second.
                if (output.first) {
                    attempts++;
                }
                // Done with one queue while another holds payloads: go on with it.
                return output.second.action == JobResponse.Action.Complete && !shouldSkip(state) ? ResultFactory.retryAfter(0L) : output.second;
            }
        }
        // Reached only when every queue is empty.
        return ResultFactory.done();
    }

    @Override
    public void resetState(@NonNull final JobState state)
    {
        attempts = 1;
    }

    /** Listens to its queues so that an added payload starts it again. */
    @NonNull
    @Override
    public JobTimeout getTimeout(@NonNull final JobState state)
    {
        for (final PayloadQueue queue : queues((JobContext) state)) {
            // Runs on each getTimeout call and registers this job with every queue listed by
            // queues().
            queue.addListener(this);
        }
        return JobTimeouts.none();
    }

    /** Nothing to do while its queues are empty. */
    @Override
    public boolean shouldSkip(@NonNull final JobState state)
    {
        for (final PayloadQueue queue : queues((JobContext) state)) {
            if (!queue.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onQueueChanged(@NonNull final PayloadQueue queue, @NonNull final StorageQueueAction action)
    {
        // Only an Add triggers a run; any other action is ignored.
        if (action == StorageQueueAction.Add) {
            scheduleRun();
        }
    }

    @NonNull
    protected List<PayloadQueue> queues(@NonNull final JobContext context)
    {
        // List order sets priority: updates first, then identity links, then sessions.
        return Arrays.asList(context.profile.getUpdatesQueue(), context.profile.getIdentityLinkQueue(), context.profile.getSessionQueue());
    }
}
