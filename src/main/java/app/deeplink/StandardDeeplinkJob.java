/*
 * One-shot job on the IO queue that declares the deferred-deeplink dependency, resolves an
 * incoming deeplink path and delivers a DeeplinkData to a listener on the main thread.
 * executeRequest first unwraps redirects of the path, up to MAX_UNWRAP_DEPTH levels, with requests
 * that do not follow redirects. It then sends a Smartlink payload with the final path, plus the
 * original path when unwrapping changed it. A successful response gives the deeplink and may queue
 * a Click payload from its click URL, while a retryable failure returns retryAfter; unwrapDone,
 * currentPath and attempts carry over between runs. finishProcessing logs timings and posts the
 * result.
 */
package app.deeplink;

import android.net.Uri;
import android.util.Pair;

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
import json.ParamValue;
import logging.LoggerFactory;
import app.network.PayloadRequestBuilder;
import app.network.PayloadRequests;
import app.network.PayloadResponse;
import app.network.PayloadResponses;
import app.network.PayloadResult;
import app.consent.PayloadType;
import app.consent.PayloadSource;
import app.consent.Payload;
import app.util.MathUtil;
import app.util.ObjectUtil;
import util.StringUtils;
import util.TimeFormat;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import java.util.Arrays;

public final class StandardDeeplinkJob
        extends JobBase {

    public final static String TAG = JobConstants.JOB_NAME_STANDARD_DEEPLINK;
    public final static ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public final long timeoutMillis;
    public final DeeplinkListener listener;
    /**
     * Set after the first unwrap pass so later runs reuse currentPath instead of repeating the
     * redirect requests.
     */
    public boolean unwrapDone = false;
    /**
     * Attempt number handed to the network transmit; raised only when a retry has a delay other
     * than -1, and set back to 1 by resetAttempts.
     */
    public int attempts = 1;
    /**
     * Path sent to the Smartlink service; starts as originalPath and is replaced by each resolved
     * redirect location.
     */
    public String currentPath;
    public final String originalPath;
    /**
     * Stays null unless at least one level unwrapped, then holds originalPath so the request
     * carries it as original_path.
     */
    public String unwrapUsedPath = null;

    public StandardDeeplinkJob(final String path,
                               final long timeoutMillis,
                               final DeeplinkListener listener) {
        super("Base",
                JobConstants.CATEGORY_DEEPLINK,
                TAG,
                "",
                Arrays.asList(JobConstants.DEPENDENCY_DEFERRED_DEEPLINK),
                JobType.OneShot,
                TaskQueue.IO,
                logger);
        this.originalPath = path;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
        this.currentPath = path;
    }

    public static JobFactory create(final String path,
                                    final long timeoutMillis,
                                    final DeeplinkListener listener) {
        return new StandardDeeplinkJob(path, timeoutMillis, listener);
    }

    @Override
    public JobResponse run(final JobState state, final JobTrigger trigger) {
        return executeRequest((JobContext) state, trigger);
    }

    @Override
    public void onResult(final JobState state,
                         final Object result,
                         final boolean wasSkipped,
                         final boolean wasTimedOut) {
        finishProcessing((JobContext) state, (StandardResult) result, wasSkipped, wasTimedOut);
    }

    @Override
    public void resetState(final JobState state) {
        resetAttempts((JobContext) state);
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
     * Try to unwrap each level of the deeplink up to this many times.
     * If the response is not another redirect, this count is not reached.
     */
    private static final int MAX_UNWRAP_DEPTH = 5;

    /**
     * Only the transient error flag decides the outcome here. When it is off the response does not retry,
     * and when it is on the response is retryable. The attempt count and backoff value are not
     * read.
     */
    public static PayloadResponse buildResponse(final int attempts,
                                                final boolean transientError,
                                                final ParamValue retryBackoff) {
        if (!transientError) {
            return PayloadResponses.noRetry();
        }

        return PayloadResponses.retryable();
    }

    private void notifyListener(final DeeplinkData result) {
        listener.onDeeplink(result);
    }

    /**
     * Builds on the Smartlink payload URI and adds path, plus original_path only when it is
     * non-null. Example: path b with originalPath a gives the query parameters path=b and
     * original_path=a.
     */
    public final Uri buildSmartlinkUri(final String path, final String originalPath) {
        final Uri.Builder builder = PayloadType.Smartlink.getUri().buildUpon();
        builder.appendQueryParameter("path", path);
        if (originalPath != null) {
            builder.appendQueryParameter("original_path", originalPath);
        }

        return builder.build();
    }

    /**
     * Empty string when the app_link map has no click_url, which queueClickUrl treats as nothing
     * to queue.
     */
    public final String extractClickUrl(final JsonMap appLink) {
        return appLink.getString("click_url", "");
    }

    public final void queueClickUrl(final JobContext context,
                                    final String clickUrl) {
        logger.m("Queuing the click url");

        // A consent restriction or an empty URL ends the method before anything is queued.
        if (context.sdk.isConsentRestricted()) {
            logger.m("Consent restricted, skipping");
            return;
        }

        if (clickUrl.isEmpty()) {
            logger.m("No click url, skipping");
            return;
        }

        final String deviceId = ObjectUtil.buildDeviceId(
                context.sdk.device().getDeviceIdValue(),
                context.sdk.device().getDeviceIdType());


        // String.replace swaps every occurrence of each placeholder; a URL without them is queued
        // unchanged.
        String newClickUrl = clickUrl.replace("{device_id}", deviceId);
        newClickUrl = newClickUrl.replace("{type}", "kochava_device_id");

        // Uri.EMPTY is given to parseUri as the default.
        final Uri uri = ObjectUtil.parseUri(newClickUrl, Uri.EMPTY);

        final PayloadSource payload
                = Payload.create(
                PayloadType.Click,
                context.runtime.getRequestId(),
                context.sdk.device().getAppGuid(),
                context.sdk.device().getPartnerName(),
                TimeFormat.currentTimeMillis(),
                uri);

        // The click is offered to the SDK's payload queue rather than sent from this method.
        context.sdk.queue().offer(payload);
    }

    /**
     * The kva_unwrap query parameter, when parseBoolean gives a non-null value, decides either way
     * and the domain is not checked. Without it, unwrapping needs a non-empty host that settings
     * enable.
     */
    public final boolean shouldUnwrap(final JobContext context,
                                      final String path) {
        final Uri uri = Uri.parse(path);

        final Boolean canUnwrapFromQuery = ObjectUtil.parseBoolean(uri.getQueryParameter("kva_unwrap"));

        if (canUnwrapFromQuery != null) {
            logger.m("Unwrap override " + (canUnwrapFromQuery ? "enabled" : "disabled"));
            return canUnwrapFromQuery;
        }

        final String domain = uri.getHost();

        if (StringUtils.isNullOrEmpty(domain)) {
            logger.m("Unwrap unable to determine domain");
            return false;
        }

        final boolean canUnwrapFromDomain = context.settings.isUnwrapDomainEnabled(domain);
        logger.m("Unwrap domain " + (canUnwrapFromDomain ? "enabled" : "disabled"));
        return canUnwrapFromDomain;
    }

    /**
     * Returns true with the redirect location when one level unwrapped, or false with the path
     * unchanged for an empty path, a disabled unwrap, a failed request or a response with no
     * location.
     */
    public final Pair<Boolean, String> unwrapPath(final JobContext context,
                                                  final String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            logger.m("Unwrap invalid path");
            return new Pair<>(false, path);
        }

        if (!shouldUnwrap(context, path)) {
            return new Pair<>(false, path);
        }

        final PayloadRequestBuilder builder =
                PayloadRequests.newRequest(context.runtime.getContext(), Uri.parse(path));
        // Redirects are not followed, so the response to this hop is what is read for its
        // location.
        builder.setRedirects(false);

        final PayloadResult networkResult =
                builder.execute(1, StandardDeeplinkJob::buildResponse);

        logger.a(networkResult.getLog());

        if (!networkResult.isSuccess()) {
            logger.m("Unwrap network request failed");
            logger.i("Deeplink " + path + " unwrap did not succeed");
            return new Pair<>(false, path);
        }

        final String location
                = networkResult.getData().getString("location", "");

        if (StringUtils.isNullOrEmpty(location)) {
            logger.m("Unwrap unable to resolve path location from response");
            logger.i("Deeplink " + path + " unwrap did not succeed");
            return new Pair<>(false, path);
        }

        return new Pair<>(true, location);
    }

    public JobResponse executeRequest(final JobContext context,
                                      final JobTrigger trigger) {
        if (context.sdk.config().getResponse().sdkConfig().isDisabled()) {
            logger.m("SDK disabled, aborting");
            return ResultFactory.complete(
                    new StandardResult(
                            originalPath,
                            DeeplinkFactory.create(null, originalPath),
                            "ignored because the sdk is disabled"));
        }

        if (!context.settings.isEnabled(PayloadType.Smartlink)) {
            logger.m("Payload disabled, aborting");
            return ResultFactory.complete(
                    new StandardResult(
                            originalPath,
                            DeeplinkFactory.create(null, originalPath),
                            "ignored because the feature is disabled"));
        }

        if (!unwrapDone) {
            // Each pass unwraps one redirect level, and the loop stops at the first level that
            // does not unwrap. Example: a redirects to b, b to c, and c does not unwrap, so
            // currentPath ends at c after three passes and unwrapUsedPath is a.
            for (int i = 0; i < MAX_UNWRAP_DEPTH; ++i) {
                final Pair<Boolean, String> unwrapState
                        = unwrapPath(context, currentPath);

                // An unwrap request can take a while; when the job is no longer active it ends
                // with done instead of carrying on.
                if (!isActive()) {
                    return ResultFactory.done();
                }

                if (!unwrapState.first) {
                    break;
                }

                logger.i("Deeplink " + currentPath + " unwrapped successfully to " + unwrapState.second);

                unwrapUsedPath = originalPath;
                currentPath = unwrapState.second;
            }
            // Set even when no level unwrapped, so later runs go straight to the Smartlink
            // request.
            unwrapDone = true;
        }

        logger.m("Has path, querying deeplinks API");

        final Uri uri = buildSmartlinkUri(currentPath, unwrapUsedPath);

        final PayloadSource payload =
                Payload.create(PayloadType.Smartlink,
                        context.runtime.getRequestId(),
                        context.sdk.device().getAppGuid(),
                        context.sdk.device().getPartnerName(),
                        TimeFormat.currentTimeMillis(),
                        uri);

        final PayloadResult networkResult =
                context.network.transmit(TimeFormat.currentTimeMillis(), payload, context.runtime.getContext(), attempts);

        if (!isActive()) {
            return ResultFactory.done();
        }

        // A retryable failure returns retryAfter with the result's delay, and attempts grows only
        // when that delay is not -1. Any other failure completes with the current path and no
        // deeplink data.
        if (!networkResult.isSuccess()) {
            if (networkResult.isRetryAllowed()) {
                if (networkResult.getRetryDelayMillis() != -1L) {
                    attempts++;
                }

                return ResultFactory.retryAfter(networkResult.getRetryDelayMillis());
            }

            final DeeplinkData deeplink = DeeplinkFactory.create(null, currentPath);

            return ResultFactory.complete(
                    new StandardResult(
                            currentPath,
                            deeplink,
                            "unavailable because the network request failed"));
        }

        final JsonMap data = networkResult.getData();

        // The click URL is queued before the deeplink is built and has no effect on the result.
        final String clickUrl = extractClickUrl(data.getMap("app_link", true));
        queueClickUrl(context, clickUrl);

        final DeeplinkData deeplink = DeeplinkFactory.create(data.getMap("deeplink", true), currentPath);

        return ResultFactory.complete(
                new StandardResult(
                        currentPath,
                        deeplink,
                        "from the smartlink service"));
    }

    public void finishProcessing(final JobContext context,
                                 final StandardResult result,
                                 final boolean wasSkipped,
                                 final boolean wasTimedOut) {
        if (wasTimedOut) {
            logger.m("Deeplink process timed out, aborting");
        }

        // A null result falls back to originalPath and a deeplink built from it; a timeout
        // replaces only the message.
        final String initialPath
                = result != null ? result.path : originalPath;

        final DeeplinkData finalResult
                = result != null ? result.result : DeeplinkFactory.create(null, initialPath);

        String message
                = result != null ? result.message : "";

        if (wasTimedOut) {
            message = "unavailable because the process request timed out";
        }

        final double duration = getRunSeconds();
        final double attemptDuration = getElapsedSeconds();
        // True when the result path equals the path the result was resolved for, or is empty; the
        // log calls that the original destination. Example: path a and result path a give true.
        final boolean enhanced = initialPath.equals(finalResult.getPath())
                || finalResult.getPath().isEmpty();

        logger.i("Completed processing a standard deeplink at " + attemptDuration + " seconds with a duration of " + duration + " seconds");
        logger.i("Deeplink result was " + (enhanced ? "the original" : "an enhanced") + " destination");
        logger.i("Deeplink result was " + message);

        logger.m("Process deeplink completed, notifying listener");
        // Posted to the runtime's main thread, so the listener runs there rather than on the
        // calling thread.
        context.runtime.getMainThread().post(() -> notifyListener(finalResult));
    }

    public void resetAttempts(final JobContext context) {
        attempts = 1;
    }

    /**
     * Clamps timeoutMillis into the minimum and maximum from the deferred config response.
     * Example: a minimum of 3000, a maximum of 30000 and a requested 1000 give 3000.
     */
    public JobTimeout computeTimeout(final JobContext context) {
        final long minTimeout = context.sdk.config().getResponse().deferredConfig().getMinTimeout();
        final long maxTimeout = context.sdk.config().getResponse().deferredConfig().getMaxTimeout();
        final long timeout =
                MathUtil.clamp(
                        timeoutMillis,
                        minTimeout,
                        maxTimeout);

        logger.i("Processing a standard deeplink with a timeout of " + TimeFormat.formatSeconds(timeout) + " seconds");
        return JobTimeouts.waitFor(timeout);
    }

    /**
     * Returns false so a disabled SDK or feature still produces a result for the listener through
     * executeRequest.
     */
    public boolean isSkippable(final JobContext context) {
        return false;
    }

    /**
     * Carries the path the result was resolved for, the deeplink and a log reason from run to
     * onResult.
     */
    public static class StandardResult {
        public final String path;
        public final DeeplinkData result;
        public final String message;

        public StandardResult(final String path,
                              final DeeplinkData result,
                              final String message) {
            this.path = path;
            this.result = result;
            this.message = message;
        }
    }
}
