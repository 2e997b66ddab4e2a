/*
 * One-shot job on the IO queue that declares the install-attribution dependency, resolves a
 * deferred deeplink and hands it to a DeeplinkListener on the main thread. run goes through
 * checkEligibility, which either completes with a DeferredResult or returns pending after queuing
 * RetrieveAttributionJob with this job as the callback. When attribution arrives,
 * onInstallAttribution calls resume if the job is still active, so eligibility is checked again
 * with the data present. processResult then logs timings and posts the deeplink, and
 * computeTimeout clamps the caller's timeout into the configured bounds.
 */
package app.deeplink;

import app.attribution.InstallAttribution;
import app.attribution.InstallAttributionListener;
import app.config.PrefetchConfig;
import app.deeplinkdata.DeeplinkData;
import app.deeplinkdata.DeeplinkFactory;
import app.deeplinkdata.DeeplinkListener;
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
import json.JsonMap;
import logging.LoggerFactory;
import app.consent.PayloadType;
import app.util.MathUtil;
import util.TimeFormat;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import attribution.RetrieveAttributionJob;

import java.util.Arrays;

public final class DeferredDeeplinkJob
        extends JobBase
        implements InstallAttributionListener {

    public final static String TAG = JobConstants.JOB_NAME_DEFERRED_DEEPLINK;
    public final static ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    /**
     * Caller's requested timeout; it is read only by computeTimeout, which clamps it before use.
     */
    public final long timeoutMillis;
    /**
     * Receives the deeplink from processResult, which posts the call to the main thread.
     */
    public final DeeplinkListener listener;

    public DeferredDeeplinkJob(final long timeoutMillis, final DeeplinkListener listener) {
        super("Base",
                JobConstants.CATEGORY_DEFERRED,
                TAG,
                "",
                Arrays.asList(JobConstants.DEPENDENCY_INSTALL_ATTRIBUTION),
                JobType.OneShot,
                TaskQueue.IO,
                logger);
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    public static JobFactory create(final long timeoutMillis,
                                    final DeeplinkListener listener) {
        return new DeferredDeeplinkJob(timeoutMillis, listener);
    }

    @Override
    public JobResponse run(final JobState state, final JobTrigger trigger) {
        return checkEligibility((JobContext) state, trigger);
    }

    @Override
    public void onResult(final JobState state,
                         final Object result,
                         final boolean wasSkipped,
                         final boolean wasTimedOut) {
        processResult((JobContext) state, (DeferredResult) result, wasSkipped, wasTimedOut);
    }

    @Override
    public void resetState(final JobState state) {
        onSkipped((JobContext) state);
    }

    @Override
    public JobTimeout getTimeout(final JobState state) {
        return computeTimeout((JobContext) state);
    }

    @Override
    public boolean shouldSkip(final JobState state) {
        return isSkippable((JobContext) state);
    }

    @Override
    public void onInstallAttribution(final InstallAttribution attribution) {
        // isActive keeps a late attribution callback from resuming a job that is no longer active.
        if (isActive()) {
            logger.m("Retrieved install attribution, resuming");
            resume();
        } else {
            logger.m("Already completed, ignoring install attribution response");
        }
    }

    public final void notifyListener(final DeeplinkData result) {
        listener.onDeeplink(result);
    }

    /**
     * Gates are checked in this order, and each early exit completes with an empty deeplink and a
     * reason: SDK disabled, Smartlink payload disabled, not the first launch, deferred feature
     * disabled. Only after all pass is a deeplink sought, first from a valid prefetch config and
     * then from install attribution.
     */
    public JobResponse checkEligibility(final JobContext context,
                                        final JobTrigger trigger) {
        if (context.sdk.config().getResponse().sdkConfig().isDisabled()) {
            logger.m("SDK disabled, aborting");
            return ResultFactory.complete(
                    new DeferredResult(
                            DeeplinkFactory.empty(),
                            "ignored because the sdk is disabled"));
        }

        if (!context.settings.isEnabled(PayloadType.Smartlink)) {
            logger.m("Payload disabled, aborting");
            return ResultFactory.complete(
                    new DeferredResult(
                            DeeplinkFactory.empty(),
                            "ignored because the feature is disabled"));
        }

        if (!context.sdk.device().isFirstLaunch()) {
            logger.m("Not the first launch, aborting");
            return ResultFactory.complete(
                    new DeferredResult(
                            DeeplinkFactory.empty(),
                            "ignored because it's not the first launch"));
        }

        if (!context.sdk.config().getResponse().deferredConfig().isEnabled()) {
            logger.m("Deferred disabled, aborting");
            return ResultFactory.complete(
                    new DeferredResult(
                            DeeplinkFactory.empty(),
                            "ignored because the deferred feature is disabled"));
        }


        final PrefetchConfig prefetch =
                context.sdk.config().getResponse().deferredConfig().prefetch();

        // A valid prefetch config takes precedence, so no attribution request is made when one is
        // present.
        if (prefetch != null && prefetch.isValid()) {
            logger.m("First launch, using config deeplink");
            final JsonMap data = prefetch.getJson();
            return ResultFactory.complete(
                    new DeferredResult(
                            DeeplinkFactory.create(data, ""),
                            "from the prefetch service"));
        }

        final InstallAttribution attributionInfo
                = context.sdk.attribution().getInstallAttribution();

        // Without attribution data the job queues a request for it and returns pending;
        // onInstallAttribution later resumes it.
        if (!attributionInfo.isAvailable()) {
            logger.m("First launch, requesting install attribution");
            requestInstallAttribution();
            return ResultFactory.pending();
        }

        // A reinstall completes with an empty deeplink even though attribution data exists.
        if (!attributionInfo.isFirstInstall()) {
            logger.m("First launch, reinstall, not using install attribution");
            return ResultFactory.complete(
                    new DeferredResult(
                            DeeplinkFactory.empty(),
                            "ignored because it's not the first install"));
        }

        logger.m("First launch, using install attribution");
        final JsonMap data
                = attributionInfo.getAttribution()
                .getMap("deferred_deeplink", true);

        return ResultFactory.complete(
                new DeferredResult(
                        DeeplinkFactory.create(data, ""),
                        "from the attribution service"));
    }


    /**
     * A null result falls back to an empty deeplink and an empty message. A timeout replaces the
     * message but keeps the deeplink taken from the result.
     */
    public void processResult(final JobContext context,
                              final DeferredResult result,
                              final boolean wasSkipped,
                              final boolean wasTimedOut) {
        if (wasTimedOut) {
            logger.m("Deeplink process timed out, aborting");
        }

        final DeeplinkData finalResult
                = result != null ? result.result : DeeplinkFactory.empty();

        String message
                = result != null ? result.message : "";

        if (wasTimedOut) {
            message = "unavailable because the process request timed out";
        }

        final double duration = getRunSeconds();
        final double attemptDuration = getElapsedSeconds();
        // True when the result has an empty path; the log reports that case as the original
        // destination.
        final boolean enhanced = finalResult.getPath().isEmpty();

        logger.i("Completed processing a deferred deeplink at " + attemptDuration + " seconds with a duration of " + duration + " seconds");
        logger.i("Deeplink result was " + (enhanced ? "the original" : "an enhanced") + " destination");
        logger.i("Deeplink result was " + message);

        logger.m("Process deeplink completed, notifying listener");
        // The listener call is posted to the runtime's main thread, so it runs there rather than
        // on the calling thread.
        context.runtime.getMainThread().post(() -> notifyListener(finalResult));
    }

    /**
     * Reset hook with no state to clear, since timeoutMillis and listener are final.
     */
    public void onSkipped(final JobContext context) {
    }

    /**
     * The timeout is timeoutMillis clamped into the deferred config's minimum and maximum. Example: a
     * minimum of 3000, a maximum of 30000 and a timeoutMillis of 45000 give 30000.
     */
    public JobTimeout computeTimeout(final JobContext context) {
        final long minTimeout = context.sdk.config().getResponse().deferredConfig().getMinTimeout();
        final long maxTimeout = context.sdk.config().getResponse().deferredConfig().getMaxTimeout();
        final long timeout = MathUtil.clamp(timeoutMillis, minTimeout, maxTimeout);
        logger.i("Processing a deferred deeplink with a timeout of " + TimeFormat.formatSeconds(timeout) + " seconds");
        return JobTimeouts.waitFor(timeout);
    }

    /**
     * Returns false so ineligible launches still go through run and complete with an empty
     * deeplink and a reason.
     */
    public boolean isSkippable(final JobContext context) {
        return false;
    }

    /**
     * Passes this job, an InstallAttributionListener, to the attribution job, which is how
     * onInstallAttribution is reached.
     */
    public final void requestInstallAttribution() {
        enqueue(RetrieveAttributionJob.create(this));
    }

    /**
     * Value carried from run to onResult: the deeplink to deliver and a reason used only in
     * logging.
     */
    public static class DeferredResult {
        public final DeeplinkData result;
        public final String message;

        public DeferredResult(final DeeplinkData result,
                              final String message) {
            this.result = result;
            this.message = message;
        }
    }
}
