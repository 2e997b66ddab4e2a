/*
 * Drives a real JobManager on the shared executor with test jobs that record each run and result
 * in one list, then checks that order. A dependency only runs after the jobs it names finish,
 * retries rerun the same job, an unready custom dependency holds its dependants until evaluate is
 * called, and skipped or timed-out jobs still report a result. Tests wait by polling the event
 * count, since jobs run on other threads.
 */
package app.job;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import app.dependency.ResponderFactory;
import app.dependency.WaitState;
import app.dependency.WaitStates;
import app.dependency.ReadyListener;
import app.jobresult.JobTimeouts;
import app.jobresult.JobResponse;
import app.jobresult.JobTimeout;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import task.ThreadExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class JobManagerTest
{
    /**
     * Thread-safe list, since jobs append from executor threads while the test thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final JobManager manager = new JobManager(ThreadExecutor.getInstance());
    /**
     * Volatile because the test thread sets it and the manager reads it from another thread.
     */
    private volatile boolean gateOpen = false;

    /** Records its runs and result; answers each run with the next response given. */
    private final class Job extends JobBase
    {
        private final JobResponse[] responses;
        private final boolean skip;
        private final long timeout;
        private int runs = 0;

        Job(final String name, final List<String> dependencies, final boolean skip, final long timeout, final JobResponse... responses)
        {
            super("Test", "test", name, "", dependencies, JobType.OneShot, TaskQueue.Worker,
                    LoggerFactory.getInstance().buildClassLogger("Test", name));
            this.responses = responses;
            this.skip = skip;
            this.timeout = timeout;
        }

        @NonNull
        @Override
        public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
        {
            events.add(name + " " + trigger);
            // Clamped so the last response repeats: runs 0, 1, 2 give responses 0, 1, 2, and a
            // fourth run gives response 2 again.
            return responses[Math.min(runs++, responses.length - 1)];
        }

        @Override
        public void onResult(@NonNull final JobState state, final Object result, final boolean completed, final boolean wasTimedOut)
        {
            events.add(name + " result " + result + (completed ? "" : " incomplete") + (wasTimedOut ? " timed out" : ""));
        }

        @NonNull
        @Override
        public JobTimeout getTimeout(@NonNull final JobState state)
        {
            // Zero or below means no timeout.
            return timeout > 0 ? JobTimeouts.waitFor(timeout) : JobTimeouts.none();
        }

        @Override
        public boolean shouldSkip(@NonNull final JobState state)
        {
            return skip;
        }
    }

    private void awaitEvents(final int count) throws InterruptedException
    {
        // Polls up to 200 times at 10 ms, about two seconds, then returns without failing; the
        // assertion that follows reports a short list.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void jobsRunAfterTheirDependenciesAndRetryAsAsked() throws Exception
    {
        manager.add(new Job("B", Arrays.asList("A", "Gate"), false, 0, ResultFactory.complete("b")));
        // Two retries then a result: the first asks for a 30 ms wait and the second a negative
        // delay, and both must come back as retry runs before the result.
        manager.add(new Job("A", Arrays.asList(), false, 0, ResultFactory.retryAfter(30), ResultFactory.retryAfter(-1), ResultFactory.complete("a")));
        // A dependency that is not a job to run but a wait state, blocked until the gate flag is
        // set.
        manager.add(new JobDefinition("Test", "test", "Gate", LoggerFactory.getInstance().buildClassLogger("Test", "Gate")) {
            @Override
            public ReadyListener createResponder(final JobState state)
            {
                return ResponderFactory.create();
            }

            @Override
            public WaitState getWaitState(final JobState state)
            {
                return gateOpen ? WaitStates.ready() : WaitStates.blocked();
            }
        });
        manager.start(new JobState() { });
        awaitEvents(4);
        // B is absent because the gate is still blocked even though A has finished.
        assertEquals(Arrays.asList("A Start", "A Retry", "A Retry", "A result a"), events);

        gateOpen = true;
        // evaluate makes the manager look at the gate again; B then starts and completes.
        manager.evaluate();
        awaitEvents(6);
        assertEquals(Arrays.asList("B Start", "B result b"), events.subList(4, 6));
    }

    @Test
    public void skippedAndTimedOutJobsFinishWithoutAResult() throws Exception
    {
        // shouldSkip returns true, so run is never called and the result reports null and
        // incomplete.
        manager.add(new Job("Skipped", Arrays.asList(), true, 0, ResultFactory.complete("never")));
        // Pending with a 50 ms timeout, so the job starts once Skipped is done and then times out
        // rather than completing.
        manager.add(new Job("Slow", Arrays.asList("Skipped"), false, 50, ResultFactory.pending()));
        manager.start(new JobState() { });
        awaitEvents(3);
        assertEquals(Arrays.asList("Skipped result null incomplete", "Slow Start", "Slow result null incomplete timed out"), events);
    }
}
