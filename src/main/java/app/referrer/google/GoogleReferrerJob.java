/*
 * Gathers the install referrer through the Play install referrer client as a persistent job on the
 * IO queue that lists the config job as a dependency. run opens a connection and returns an async
 * wait bounded by the configured timeout. The connection listener either parses the referrer
 * details and resumes with a completed result, or sends failures to retryGather, which schedules
 * another attempt after the configured wait until the attempt budget is spent. A timeout comes
 * back through startGather, which either counts another attempt or gives up with TimedOut.
 * onResult stores successful results in the install state, and shouldSkip checks that stored value
 * so a gathered referrer is not fetched again.
 */
package app.referrer.google;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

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

import config.ResponseConfig;

import logging.LoggerFactory;

import referrer.ReferrerFactory;
import referrer.ReferrerInfo;
import referrer.ReferrerStatus;

import util.TimeFormat;

import java.util.Arrays;

public final class GoogleReferrerJob extends JobBase
{
    public static final String jobName = JobConstants.JOB_NAME_GOOGLE_REFERRER;
    public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Google", jobName);
    /**
     * Guards referrerClient, which startGather sets on the job thread, the listener callback reads
     * and closeClient clears.
     */
    public static final Object lock = new Object();

    /**
     * One-based number of the current attempt, copied into every ReferrerInfo built here;
     * resetState sets it back to 1, and it is only raised just before a retry.
     */
    public int attempts = 1;
    /**
     * Non-null only while a connection is open or being opened; closeClient ends the connection
     * and sets this back to null.
     */
    public InstallReferrerClient referrerClient = null;

    public GoogleReferrerJob()
    {
        super("Google", JobConstants.CATEGORY_BASE, jobName, "",
                Arrays.asList(JobConstants.JOB_NAME_CONFIG), JobType.Persistent, TaskQueue.IO, logger);
    }

    @NonNull
    @AnyThread
    public static JobFactory create()
    {
        return new GoogleReferrerJob();
    }

    @WorkerThread
    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state,
                           @NonNull final JobTrigger trigger)
    {
        return startGather((JobContext)state, trigger);
    }

    @WorkerThread
    @Override
    public void onResult(@NonNull final JobState state,
                         @Nullable final Object value,
                         final boolean successful,
                         final boolean wasTimeout)
    {
        persistReferrer((JobContext)state, (ReferrerInfo)value, successful, wasTimeout);
    }

    @WorkerThread
    @Override
    public void resetState(@NonNull final JobState state)
    {
        resetAttempts((JobContext)state);
    }

    @WorkerThread
    @NonNull
    @Override
    public JobTimeout getTimeout(@NonNull final JobState state)
    {
        return computeTimeout((JobContext)state);
    }

    @WorkerThread
    @Override
    public boolean shouldSkip(@NonNull final JobState state)
    {
        return isSkippable((JobContext)state);
    }

    @NonNull
    public final InstallReferrerStateListener createStateListener(@NonNull final JobContext state)
    {
        // The listener captures state so its callbacks can call retryGather with it; every
        // callback path ends in resumeAsync, either directly or through retryGather.
        return new InstallReferrerStateListener()
        {
            @Override
            public void onInstallReferrerSetupFinished(final int responseCode)
            {
                try {
                    final ReferrerStatus status = toReferrerStatus(responseCode);
                    logger.m("Referrer client setup finished with status " + status);

                    if (status != ReferrerStatus.Ok) {
                        retryGather(state, status);
                        return;
                    }

                    // Checking and reading under the lock stops closeClient on the job thread from
                    // clearing the client between the null check and the read; a null here means
                    // the client was already closed, for example by a timeout in startGather.
                    synchronized (lock)
                    {
                        if (referrerClient != null) {
                            final ReferrerInfo referrer = parseReferrer(referrerClient);
                            // Closed before resuming so the connection is released as soon as the
                            // details are read.
                            closeClient();
                            resumeAsync(ResultFactory.complete(referrer));
                        } else {
                            retryGather(state, ReferrerStatus.MissingDependency);
                        }
                    }
                } catch (final Throwable error) {
                    // Any error while parsing or closing is reported as MissingDependency and may
                    // still be retried.
                    logger.m("Unable to read the referrer. " + LoggerFactory.describeThrowable(error));
                    retryGather(state, ReferrerStatus.MissingDependency);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected()
            {
                logger.m("Referrer client disconnected");
                retryGather(state, ReferrerStatus.ServiceDisconnected);
            }
        };
    }

    @NonNull
    public final ReferrerInfo parseReferrer(@NonNull final InstallReferrerClient client)
    {
        final ReferrerDetails details;
        try {
            // A null details object maps to MissingDependency, while a thrown error maps to
            // NoData; both failures still carry the attempt number and elapsed time.
            details = client.getInstallReferrer();
            if (details == null) {
                return ReferrerFactory.buildFailed(attempts, getElapsed(), ReferrerStatus.MissingDependency);
            }
        } catch (final Throwable error) {
            logger.m("Unable to parse referrer. " + LoggerFactory.describeThrowable(error));
            return ReferrerFactory.buildFailed(attempts, getElapsed(), ReferrerStatus.NoData);
        }

        // Copies each field of the details into the ReferrerInfo, passing each server timestamp
        // next to its client counterpart.
        final String referrer = details.getInstallReferrer();
        final long installBeginTimestampSeconds = details.getInstallBeginTimestampSeconds();
        final long referrerClickTimestampSeconds = details.getReferrerClickTimestampSeconds();
        final boolean googlePlayInstantParam = details.getGooglePlayInstantParam();
        final long installBeginTimestampServerSeconds = details.getInstallBeginTimestampServerSeconds();
        final long referrerClickTimestampServerSeconds = details.getReferrerClickTimestampServerSeconds();
        final String installVersion = details.getInstallVersion();

        return ReferrerFactory.build(attempts, getElapsed(),
                referrer,
                installBeginTimestampSeconds,
                installBeginTimestampServerSeconds,
                referrerClickTimestampSeconds,
                referrerClickTimestampServerSeconds,
                googlePlayInstantParam,
                installVersion);
    }

    @NonNull
    public final ReferrerStatus toReferrerStatus(final int responseCode)
    {
        // Any code not listed becomes OtherError; only Ok lets the listener go on to read the
        // referrer.
        switch (responseCode)
        {
            case InstallReferrerClient.InstallReferrerResponse.OK: return ReferrerStatus.Ok;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: return ReferrerStatus.FeatureNotSupported;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE: return ReferrerStatus.ServiceUnavailable;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR: return ReferrerStatus.DeveloperError;
            case 4: return ReferrerStatus.PermissionError;
            case -1: return ReferrerStatus.ServiceDisconnected;
            default: return ReferrerStatus.OtherError;
        }
    }

    @WorkerThread
    public final void retryGather(@NonNull final JobContext state,
                                  @NonNull final ReferrerStatus reason)
    {
        // Closes first so neither a retry nor a final result leaves the failed connection open.
        closeClient();

        final ResponseConfig config = state.sdk.config().getResponse().getReferrerConfig();
        final ReferrerInfo info = ReferrerFactory.buildFailed(attempts, getElapsed(), reason);

        // Gives up when the failure is not supported or when retries plus one attempts are used.
        // Example: with 2 retries, attempts 1 and 2 schedule a retry and attempt 3 completes with
        // the failure.
        if (!info.isSupported() || attempts >= config.getRetries() + 1)
        {
            resumeAsync(ResultFactory.complete(info));
            return;
        }

        logger.m("Gather failed, retrying in " + TimeFormat.toSeconds(config.getRetryWait()) + " seconds");
        // Raised before resuming so the next run builds its results with the new attempt number.
        attempts++;
        resumeAsync(ResultFactory.retryAfter(config.getRetryWait()));
    }

    @WorkerThread
    @SuppressWarnings("ConstantConditions")
    @NonNull
    public JobResponse startGather(@NonNull final JobContext state,
                                   @NonNull final JobTrigger trigger)
    {
        final ResponseConfig config = state.sdk.config().getResponse().getReferrerConfig();

        // If we are timing out, possibly exit early
        if (trigger == JobTrigger.ResumeAsyncTimeOut)
        {
            closeClient();

            // Same budget as retryGather: with 2 retries, timeouts on attempts 1 and 2 open a new
            // connection with the count raised, and a timeout on attempt 3 completes with
            // TimedOut.
            if (attempts < config.getRetries() + 1) {
                attempts++;
            } else {
                return ResultFactory.complete(
                        ReferrerFactory.buildFailed(attempts, getElapsed(), ReferrerStatus.TimedOut));
            }
        }

        // At this point, either we're starting fresh, retrying from a fresh start attempt,
        // or retrying a failed one.

        try {
            // Building and connecting under the lock means a callback that reaches the client or
            // closeClient before startConnection returns blocks until referrerClient is set.
            synchronized (lock) {
                referrerClient = InstallReferrerClient.newBuilder(state.runtime.getContext()).build();
                referrerClient.startConnection(createStateListener(state));
            }
        } catch (final Throwable error) {
            logger.m("Unable to create referrer client. " + LoggerFactory.describeThrowable(error));
            // Failing to build or connect completes at once, with no retry.
            return ResultFactory.complete(
                    ReferrerFactory.buildFailed(attempts, getElapsed(), ReferrerStatus.MissingDependency));
        }

        // Waits up to the configured timeout for the listener's resumeAsync; when the wait runs
        // out, the job returns through run with ResumeAsyncTimeOut, handled at the top of this
        // method.
        return ResultFactory.goAsync(config.getTimeout());
    }

    @WorkerThread
    public void persistReferrer(@NonNull final JobContext state,
                                @Nullable final ReferrerInfo info,
                                final boolean successful,
                                final boolean wasTimeout)
    {
        // Failed or empty completions store nothing.
        if (!successful || info == null) { return; }

        // Stored with the install data, which the install payload carries.
        state.profile.getInstallState().setReferrerData(info);
    }

    @WorkerThread
    public void resetAttempts(@NonNull final JobContext state)
    {
        // Starts a fresh attempt budget; state is not read.
        attempts = 1;
    }

    @WorkerThread
    @NonNull
    public JobTimeout computeTimeout(@NonNull final JobContext state)
    {
        // No job-level timeout; the wait is bounded by the goAsync timeout returned from
        // startGather.
        return JobTimeouts.none();
    }

    @WorkerThread
    public boolean isSkippable(@NonNull final JobContext state)
    {
        // Skipped when referrer gathering is disabled in config, when consent is restricted, or
        // when a stored referrer reports isGathered; a stored result whose isGathered is false
        // does not prevent another run.
        if (!state.sdk.config().getResponse().getReferrerConfig().isEnabled()) { return true; }

        if (state.sdk.isConsentRestricted()) { return true; }

        final ReferrerInfo info = state.profile.getInstallState().getReferrerData();
        return info != null && info.isGathered();
    }

    public final void closeClient()
    {
        // Can be called when no client exists; the field is cleared even if endConnection throws,
        // so a later callback finds null and does not read a closed client.
        synchronized (lock) {
            try {
                if (referrerClient != null) {
                    referrerClient.endConnection();
                }
            } catch (final Throwable ex) {
                logger.m("Unable to close the referrer client. " + LoggerFactory.describeThrowable(ex));
            }
            referrerClient = null;
        }
    }
}
