/*
 * Dependency definition that decides when the base deeplink stage is ready, using the SDK
 * lifecycle, the payload queue and a retry delay from the config response. getWaitState forwards
 * to computeWaitState, and createResponder returns a listener built by ResponderFactory.
 */
package app.deeplink;

import app.dependency.ResponderFactory;
import app.dependency.WaitState;
import app.dependency.WaitStates;
import app.dependency.ReadyListener;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.job.JobDefinition;
import app.jobstate.JobState;
import logging.LoggerFactory;
import util.TimeFormat;

import com.kochava.core.log.internal.ClassLoggerApi;

public final class DeeplinkBaseJob
        extends JobDefinition {

    public final static String TAG = JobConstants.JOB_NAME_DEEPLINK_BASE;
    public final static ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public DeeplinkBaseJob() {
        super("Base", JobConstants.CATEGORY_BASE, TAG, logger);
    }

    public static JobFactory create() {
        return new DeeplinkBaseJob();
    }

    @Override
    public ReadyListener createResponder(final JobState state) {
        return createAction((JobContext) state);
    }

    @Override
    public WaitState getWaitState(final JobState state) {
        return computeWaitState((JobContext) state);
    }

    public ReadyListener createAction(final JobContext context) {
        return ResponderFactory.create();
    }

    /**
     * The checks run in order: a stopped lifecycle is ready at once, a non-empty queue blocks, and
     * otherwise the result is ready or a wait for the rest of the delay. Example: oldest time
     * 10000, delay 5000 and now 12000 give time 15000 and waitFor(3000); at 15000 or later the
     * state is ready.
     */
    public WaitState computeWaitState(final JobContext context) {
        if (context.lifecycle.isStopped()) {
            return WaitStates.ready();
        }
        if (context.sdk.queue().length() > 0) {
            return WaitStates.blocked();
        }
        // Wait until the configured delay after the queue's timestamp has passed.
        final long time = context.sdk.queue().getOldestTime()
                + context.sdk.config().getResponse().retryConfig().getDelayMillis();
        if (TimeFormat.currentTimeMillis() >= time) {
            return WaitStates.ready();
        }
        return WaitStates.waitFor(time - TimeFormat.currentTimeMillis());
    }
}
