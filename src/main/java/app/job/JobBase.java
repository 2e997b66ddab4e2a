package app.job;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.jobresult.JobTimeouts;
import app.jobresult.JobResponse;
import app.jobresult.JobTimeout;
import app.jobresult.JobTrigger;
import app.jobstate.JobState;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import util.TimeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * A job. JobManager starts it once every name in its dependencies is satisfied: resetState,
 * getTimeout (its time limit), shouldSkip (true = nothing to do: the job finishes without running),
 * then run on its task queue until a run completes it. A OneShot job is then dropped; a
 * Persistent one waits for scheduleRun.
 */
public abstract class JobBase implements JobFactory
{
    enum Status { Waiting, Running, Pending, Async, Idle, Done }

    @NonNull public final String name;
    @NonNull public final String group;
    @NonNull public final List<String> dependencies;
    @NonNull public final JobType type;
    @NonNull public final TaskQueue queue;
    @NonNull public final ClassLoggerApi logger;

    // Guarded by the manager.
    JobManager manager;
    Status status = Status.Waiting;
    boolean runAgain;
    int runId;
    long addedTimeMillis;
    long startTimeMillis;
    JobResponse earlyResponse;

    public JobBase(@NonNull final String module, @NonNull final String category, @NonNull final String name,
                   @NonNull final String group, @NonNull final List<String> dependencies, @NonNull final JobType type,
                   @NonNull final TaskQueue queue, @NonNull final ClassLoggerApi logger)
    {
        this.name = name;
        this.group = group;
        this.dependencies = new ArrayList<>(dependencies);
        this.type = type;
        this.queue = queue;
        this.logger = logger;
    }

    @NonNull
    public abstract JobResponse run(@NonNull JobState state, @NonNull JobTrigger trigger);

    /**
     * Called once per start: completed is true when run completed the job (with the result), false
     * when it was skipped or timed out.
     */
    public void onResult(@NonNull final JobState state, @Nullable final Object result, final boolean completed, final boolean wasTimedOut)
    {
    }

    /** Called before each fresh start (not before retries). */
    public void resetState(@NonNull final JobState state)
    {
    }

    /** The time limit of a start; none by default. */
    @NonNull
    public JobTimeout getTimeout(@NonNull final JobState state)
    {
        return JobTimeouts.none();
    }

    /** True when there is nothing to do: the job finishes as skipped without running. */
    public boolean shouldSkip(@NonNull final JobState state)
    {
        return false;
    }

    @NonNull
    @Override
    public final String getName()
    {
        return name;
    }

    /** Started and not yet finished. */
    public final boolean isActive()
    {
        final JobManager m = manager;
        if (m == null) {
            return false;
        }
        synchronized (m) {
            return status == Status.Running || status == Status.Pending || status == Status.Async;
        }
    }

    /** Runs a pending job again. */
    public final void resume()
    {
        final JobManager m = manager;
        if (m != null) {
            m.resume(this);
        }
    }

    /** Hands a job that went async the response its run would have given. */
    public final void resumeAsync(@NonNull final JobResponse response)
    {
        final JobManager m = manager;
        if (m != null) {
            m.resumeAsync(this, response);
        }
    }

    /** Starts an idle persistent job again; one that is running starts again once done. */
    public final void scheduleRun()
    {
        final JobManager m = manager;
        if (m != null) {
            m.scheduleRun(this);
        }
    }

    /** Adds another job to this job's manager. */
    public final void enqueue(@NonNull final JobFactory job)
    {
        final JobManager m = manager;
        if (m != null) {
            m.add(job);
        }
    }

    /** Milliseconds since the job was added. */
    public final long getElapsed()
    {
        return TimeFormat.currentTimeMillis() - addedTimeMillis;
    }

    public final double getElapsedSeconds()
    {
        return TimeFormat.millisToSeconds(getElapsed());
    }

    /** Seconds since the job last started. */
    public final double getRunSeconds()
    {
        return TimeFormat.millisToSeconds(TimeFormat.currentTimeMillis() - startTimeMillis);
    }
}
