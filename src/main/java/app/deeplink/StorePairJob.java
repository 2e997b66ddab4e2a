package app.deeplink;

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
import logging.LoggerFactory;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import java.util.Arrays;

/**
 * One-shot job on the IO queue that runs after SDK init, ahead of the attribution request queued after
 * it, which sends the stored pairs. It writes one key and value string to
 * settings storage unless consent is restricted.
 */
public final class StorePairJob
        extends JobBase {

    public final static String TAG = JobConstants.JOB_NAME_STORE_PAIR;
    public final static ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    /** The pairs are stored under this prefix, which the attribution request reads them by. */
    public final static String PREFIX = "deeplink_prefetch.";

    public final String key;
    public final String value;

    public StorePairJob(final String key, final String value) {
        super("Base",
                JobConstants.CATEGORY_STORE,
                TAG,
                "",
                Arrays.asList(JobConstants.DEPENDENCY_SDK_INIT),
                JobType.OneShot,
                TaskQueue.IO,
                logger);

        this.key = key;
        this.value = value;
    }

    public static JobFactory create(final String key, final String value) {
        return new StorePairJob(key, value);
    }

    @Override
    public JobResponse run(final JobState state, final JobTrigger trigger) {
        return storePair((JobContext) state, trigger);
    }

    @Override
    public void onResult(final JobState state,
                         final Object result,
                         final boolean wasSkipped,
                         final boolean wasTimedOut) {
        onComplete((JobContext) state, (Void) result, wasSkipped, wasTimedOut);
    }

    @Override
    public void resetState(final JobState state) {
        onReset((JobContext) state);
    }

    @Override
    public JobTimeout getTimeout(final JobState state) {
        return computeTimeout((JobContext) state);
    }

    @Override
    public boolean shouldSkip(final JobState state) {
        return isSkippable((JobContext) state);
    }

    public JobResponse storePair(final JobContext context, final JobTrigger trigger) {
        // A consent restriction still completes with done. The pair is dropped, not kept for a
        // later run.
        if (context.sdk.isConsentRestricted()) {
            logger.m("Consent restricted, ignoring");
            return ResultFactory.done();
        }

        context.settings.storage().putString(PREFIX + key, value);

        return ResultFactory.done();
    }

    public void onComplete(final JobContext context,
                           final Void result,
                           final boolean wasSkipped,
                           final boolean wasTimedOut) {
    }

    public void onReset(final JobContext context) {
    }

    /**
     * Reports no time limit, so nothing cuts the job short once its dependency is met.
     */
    public JobTimeout computeTimeout(final JobContext context) {
        return JobTimeouts.none();
    }

    /**
     * Fixed at false, the same as StoreValueJob.
     */
    public boolean isSkippable(final JobContext context) {
        return false;
    }
}
