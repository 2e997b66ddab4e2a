/*
 * One-shot job on the Worker queue that declares the SDK-init dependency and saves one string
 * through settings. run forwards to applyValue, which saves the value and returns done. The
 * result, reset and skip hooks only return, so each instance writes its value once and keeps no
 * other state.
 */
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

public final class StoreValueJob
        extends JobBase {

    public final static String TAG = JobConstants.JOB_NAME_STORE_VALUE;
    public final static ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    /**
     * Handed unchanged to settings.saveValue; fixed at construction.
     */
    public final String value;

    public StoreValueJob(final String value) {
        super("Base",
                JobConstants.CATEGORY_STORE,
                TAG,
                "",
                Arrays.asList(JobConstants.DEPENDENCY_SDK_INIT),
                JobType.OneShot,
                TaskQueue.Worker,
                logger);

        this.value = value;
    }

    public static JobFactory create(final String value) {
        return new StoreValueJob(value);
    }

    @Override
    public JobResponse run(final JobState state, final JobTrigger trigger) {
        return applyValue((JobContext) state, trigger);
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

    /**
     * Returns done straight after the save, so no retry or further run is requested.
     */
    public JobResponse applyValue(final JobContext context,
                                  final JobTrigger trigger) {
        context.settings.saveValue(value);

        return ResultFactory.done();
    }

    /**
     * Nothing to record: the job holds only its final value.
     */
    public void onComplete(final JobContext context,
                           final Void result,
                           final boolean wasSkipped,
                           final boolean wasTimedOut) {
    }

    /**
     * No state to reset, since value is final.
     */
    public void onReset(final JobContext context) {
    }

    /**
     * Reports no time limit, so nothing cuts the job short once its dependency is met.
     */
    public JobTimeout computeTimeout(final JobContext context) {
        return JobTimeouts.none();
    }

    /**
     * Returns false so the scheduler never skips the write.
     */
    public boolean isSkippable(final JobContext context) {
        return false;
    }
}
