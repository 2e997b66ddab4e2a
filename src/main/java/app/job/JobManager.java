/*
 * Tracks jobs and named definitions under its own monitor and moves each job through waiting,
 * running, pending, async, idle and done. Every change that could free a waiting job ends in
 * evaluate, which picks candidates under the lock and checks their dependencies outside it. Each
 * start and each finish bumps a job's runId, and each scheduled callback carries the id it was
 * made for, so a timeout, retry or resume from an earlier start is dropped. After shutdown, adds
 * are ignored and evaluate does nothing.
 */
package app.job;

import androidx.annotation.NonNull;

import app.dependency.WaitState;
import app.jobresult.JobResponse;
import app.jobresult.JobTimeout;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;
import task.ThreadExecutor;
import util.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a controller's jobs by their dependencies on their task queues. A dependency name is
 * satisfied by a JobDefinition of that name whose wait state is ready, or, with no such
 * definition, by a job of that name that has finished at least once. Nothing starts before
 * start(); while stopped, or while a job of the group JobConstants.GROUP_CONTROL waits or runs,
 * only jobs of that group start.
 */
public final class JobManager implements LifecycleApi
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "JobManager");

    @NonNull private final ThreadExecutor executor;
    /**
     * Null until start; every job method is handed this state, which is why evaluate does nothing
     * before start.
     */
    private JobState state;
    private final List<JobBase> jobs = new ArrayList<>();
    private final Map<String, JobDefinition> definitions = new HashMap<>();
    /**
     * Names of jobs that finished at least once; nothing ever removes them, so once a name is in,
     * it stays satisfied.
     */
    private final Set<String> finished = new HashSet<>();
    private boolean started = false;
    private boolean paused = false;
    /**
     * Once set, nothing clears it: add ignores new items and evaluate returns at once.
     */
    private boolean shutdown = false;

    public JobManager(@NonNull final ThreadExecutor executor)
    {
        this.executor = executor;
    }

    public void add(@NonNull final JobFactory item)
    {
        synchronized (this) {
            addLocked(item);
        }
        // Called after the lock is released, because evaluate must ask definitions without the
        // lock held.
        evaluate();
    }

    private void addLocked(@NonNull final JobFactory item)
    {
        if (shutdown) {
            return;
        }
        if (item instanceof JobDefinition) {
            final JobDefinition definition = (JobDefinition) item;
            // A second definition with the same name replaces the first, and the new one starts
            // without a responder.
            definitions.put(definition.name, definition);
        } else {
            final JobBase job = (JobBase) item;
            job.manager = this;
            job.status = JobBase.Status.Waiting;
            job.addedTimeMillis = TimeFormat.currentTimeMillis();
            jobs.add(job);
        }
    }

    /** Lets the jobs run, each handed the given state. */
    public void start(@NonNull final JobState state)
    {
        synchronized (this) {
            this.state = state;
            started = true;
        }
        evaluate();
    }

    /** A stopped manager starts only jobs of the group JobConstants.GROUP_CONTROL. */
    @Override
    public void setStopped(final boolean stopped)
    {
        synchronized (this) {
            this.paused = stopped;
        }
        evaluate();
    }

    @Override
    public synchronized boolean isStopped()
    {
        return paused;
    }

    public synchronized void shutdown()
    {
        // Bumping each runId makes every callback still scheduled for a running job find a stale
        // id and return, so no onResult follows the shutdown.
        shutdown = true;
        for (final JobBase job : jobs) {
            job.status = JobBase.Status.Done;
            job.runId++;
        }
        jobs.clear();
        definitions.clear();
    }

    /**
     * Starts every waiting job whose dependencies are satisfied. Dependencies are asked without the
     * manager's lock held, as their wait states read other locked state.
     */
    public void evaluate()
    {
        final List<JobBase> waiting = new ArrayList<>();
        final Map<String, JobDefinition> currentDefinitions;
        final Set<String> currentFinished;
        synchronized (this) {
            if (!started || shutdown) {
                return;
            }
            // Only Waiting or Running count: a control job that is Pending or Async does not hold
            // other groups back.
            boolean control = false;
            for (final JobBase job : jobs) {
                control |= JobConstants.GROUP_CONTROL.equals(job.group) && (job.status == JobBase.Status.Waiting || job.status == JobBase.Status.Running);
            }
            for (final JobBase job : jobs) {
                // Only Waiting jobs are candidates; while stopped, or while control is true, only
                // control-group jobs pass.
                if (job.status == JobBase.Status.Waiting && (!(paused || control) || JobConstants.GROUP_CONTROL.equals(job.group))) {
                    waiting.add(job);
                }
            }
            // Copies let dependencies be checked with the lock released; a definition or finish
            // that comes later is seen by the next evaluate.
            currentDefinitions = new HashMap<>(definitions);
            currentFinished = new HashSet<>(finished);
        }
        for (final JobBase job : waiting) {
            if (isSatisfied(job.dependencies, currentDefinitions, currentFinished)) {
                synchronized (this) {
                    // Checked again under the lock, since another evaluate or a shutdown may have
                    // changed this job while dependencies were asked.
                    if (job.status == JobBase.Status.Waiting && !shutdown) {
                        begin(job);
                    }
                }
            }
        }
    }

    private boolean isSatisfied(final List<String> dependencies, final Map<String, JobDefinition> definitions, final Set<String> finished)
    {
        for (final String name : dependencies) {
            final JobDefinition definition = definitions.get(name);
            // A name without a definition holds only once a job of that name has finished, even by
            // skip or timeout; a name that is neither defined nor finished keeps the job waiting
            // until one appears.
            if (definition == null) {
                if (!finished.contains(name)) {
                    return false;
                }
                continue;
            }
            final WaitState waitState = definition.getWaitState(state);
            if (!waitState.ready) {
                // A positive wait schedules another evaluate on the Worker queue after that long;
                // with 0 the job waits until some other change calls evaluate. Each such blocked
                // check schedules its own timer.
                if (waitState.waitMillis > 0) {
                    executor.schedule(TaskQueue.Worker, this::evaluate, waitState.waitMillis);
                }
                return false;
            }
            // The responder is made on the first ready check, not when the definition is added,
            // and is told onReady on every ready check, even when a later dependency then blocks
            // the job.
            if (definition.responder == null) {
                definition.responder = definition.createResponder(state);
            }
            definition.responder.onReady();
        }
        // An empty dependency list is satisfied at once.
        return true;
    }

    private void begin(final JobBase job)
    {
        job.status = JobBase.Status.Running;
        // The new runId ties this start's timeout, retries and resumes to it.
        final int runId = ++job.runId;
        job.startTimeMillis = TimeFormat.currentTimeMillis();
        // resetState, getTimeout and shouldSkip run in that order on the job's own queue, outside
        // the manager lock.
        executor.schedule(job.queue, () -> {
            job.resetState(state);
            final JobTimeout limit = job.getTimeout(state);
            // A skipped start finishes with a null value and completed false, and its time limit
            // is never armed.
            if (job.shouldSkip(state)) {
                finish(job, runId, null, true, false);
                return;
            }
            // The limit races the run: whichever reaches finish first with the current runId wins.
            // For example, a 3000 ms limit on a job still Pending after 3 s ends it with
            // onResult(null, false, true).
            if (limit.timeoutMillis > 0) {
                executor.schedule(TaskQueue.Worker, () -> finish(job, runId, null, false, true), limit.timeoutMillis);
            }
            runJob(job, runId, JobTrigger.Start);
        }, 0L);
    }

    private void runJob(final JobBase job, final int runId, final JobTrigger trigger)
    {
        synchronized (this) {
            // Stale ids and Done or Idle jobs are ignored, so a retry or resume left over from an
            // earlier start does nothing.
            if (job.runId != runId || job.status == JobBase.Status.Done || job.status == JobBase.Status.Idle) {
                return;
            }
            job.status = JobBase.Status.Running;
            // Cleared on each run so an answer held for an earlier run cannot resume this one.
            job.earlyResponse = null;
        }
        JobResponse response;
        try {
            // run is called without the lock held, so it may call resume, resumeAsync or
            // scheduleRun on this manager.
            response = job.run(state, trigger);
        } catch (final Throwable e) {
            logger.h(job.name, e);
            // A throwing run is logged and replaced by ResultFactory.done()'s response, so the
            // exception does not escape onto the queue.
            response = ResultFactory.done();
        }
        handle(job, runId, response);
    }

    private void handle(final JobBase job, final int runId, final JobResponse response)
    {
        switch (response.action) {
            case Complete:
                finish(job, runId, response.value, false, false);
                break;
            case Pending:
                // Pending parks the job until resume; apart from that, only the start's time limit
                // can end it.
                setStatus(job, runId, JobBase.Status.Pending);
                break;
            case Retry:
                // Retry runs again on the job's queue after delayMillis, with a negative delay
                // taken as 0; the status stays Running meanwhile.
                executor.schedule(job.queue, () -> runJob(job, runId, JobTrigger.Retry), Math.max(0L, response.delayMillis));
                break;
            case Async:
                setStatus(job, runId, JobBase.Status.Async);
                // An answer that resumeAsync got while run was still executing was held in
                // earlyResponse; it is replayed now instead of waiting.
                if (resumeEarly(job)) {
                    break;
                }
                // Otherwise, after delayMillis the job runs again with ResumeAsyncTimeOut, unless
                // resume or resumeAsync has moved it off Async first.
                executor.schedule(job.queue, () -> {
                    if (isStatus(job, runId, JobBase.Status.Async)) {
                        runJob(job, runId, JobTrigger.ResumeAsyncTimeOut);
                    }
                }, Math.max(0L, response.delayMillis));
                break;
        }
    }

    private synchronized void setStatus(final JobBase job, final int runId, final JobBase.Status status)
    {
        // Only a job still Running for the same start is changed, so a finish or shutdown that
        // came in between is not undone.
        if (job.runId == runId && job.status == JobBase.Status.Running) {
            job.status = status;
        }
    }

    private synchronized boolean isStatus(final JobBase job, final int runId, final JobBase.Status status)
    {
        return job.runId == runId && job.status == status;
    }

    synchronized void resume(final JobBase job)
    {
        // Uses the current runId, so only the current start is revived; on a Waiting, Running,
        // Idle or Done job it does nothing.
        if (job.status == JobBase.Status.Pending || job.status == JobBase.Status.Async) {
            final int runId = job.runId;
            job.status = JobBase.Status.Running;
            executor.schedule(job.queue, () -> runJob(job, runId, JobTrigger.Resume), 0L);
        }
    }

    synchronized void resumeAsync(final JobBase job, final JobResponse response)
    {
        if (job.status == JobBase.Status.Async) {
            final int runId = job.runId;
            job.status = JobBase.Status.Running;
            // The response goes straight to handle without calling run, so it can complete, retry
            // or park the job again.
            executor.schedule(job.queue, () -> handle(job, runId, response), 0L);
        } else if (job.status == JobBase.Status.Running) {
            // Answered before its run returned (a callback called at once): kept until it goes async.
            job.earlyResponse = response;
        }
    }

    private synchronized boolean resumeEarly(final JobBase job)
    {
        final JobResponse response = job.earlyResponse;
        job.earlyResponse = null;
        if (response == null) {
            return false;
        }
        // The lock is already held and reentrant, and the status just set to Async lets
        // resumeAsync schedule the handle.
        resumeAsync(job, response);
        return true;
    }

    void scheduleRun(final JobBase job)
    {
        synchronized (this) {
            if (job.status != JobBase.Status.Idle) {
                // On a Running, Pending or Async job only a flag is set, which finish turns into
                // Waiting instead of Idle; on a Waiting or Done job nothing starts and the flag is
                // cleared.
                job.runAgain = job.status != JobBase.Status.Waiting && job.status != JobBase.Status.Done;
                return;
            }
            // An idle persistent job goes back to Waiting and starts through evaluate once its
            // dependencies hold.
            job.status = JobBase.Status.Waiting;
        }
        evaluate();
    }

    private void finish(final JobBase job, final int runId, final Object value, final boolean skipped, final boolean timedOut)
    {
        synchronized (this) {
            // The first of completion, timeout or skip to arrive for a start wins; later calls
            // find a bumped runId or a Done or Idle status.
            if (job.runId != runId || job.status == JobBase.Status.Done || job.status == JobBase.Status.Idle) {
                return;
            }
            job.runId++;
            // Added even for a skipped or timed-out start, so jobs that depend on this name are
            // freed.
            finished.add(job.name);
            if (job.type == JobType.OneShot) {
                job.status = JobBase.Status.Done;
                jobs.remove(job);
            } else {
                // A flag set by scheduleRun during the run sends the job straight back to Waiting;
                // otherwise it idles until scheduleRun.
                job.status = job.runAgain ? JobBase.Status.Waiting : JobBase.Status.Idle;
                job.runAgain = false;
            }
        }
        try {
            // Runs after the status change and outside the lock, so it may enqueue jobs or call
            // scheduleRun; an exception from it is only logged.
            job.onResult(state, value, !skipped && !timedOut, timedOut);
        } catch (final Throwable e) {
            logger.h(job.name, e);
        }
        // Evaluated last so that jobs freed by this finish can start.
        evaluate();
    }
}
