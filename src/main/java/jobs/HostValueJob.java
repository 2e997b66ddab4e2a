/*
 * Compares the app_version in the device parameters with the value stored under "host.app_version"
 * by an earlier run and stores the new one. When an earlier value existed and Update payloads are
 * enabled, it also offers an Update payload to the updates queue, which QueueWorkerJob sends. The
 * job is one-shot, runs on IO and depends on SDK init.
 */
package jobs;

import androidx.annotation.NonNull;

import app.consent.PayloadType;
import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;
import app.payload.AttemptRequester;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import json.JsonMap;
import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Queues an update when the app version differs from the one seen at the last start.
 */
public final class HostValueJob extends JobBase
{
    public static final String TAG = "HostValue";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public HostValueJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(JobConstants.DEPENDENCY_SDK_INIT), JobType.OneShot, TaskQueue.IO, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new HostValueJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        final JsonMap parameters = context.profile.getInstallState().getDeviceParameters();
        // Missing parameters or a missing app_version give null, and the job ends without touching
        // storage.
        final String version = parameters == null ? null : parameters.getString("app_version", null);
        final String previous = context.settings.storage().getString("host.app_version", null);
        if (version == null || version.equals(previous)) {
            return ResultFactory.done();
        }
        // The version is stored before the enable check, so a change seen while Update is disabled
        // is recorded and is not reported later.
        context.settings.storage().putString("host.app_version", version);
        // With no earlier value, as on the first run against this storage, the version is only
        // stored. Example: stored "1.2", now "1.3": "1.3" is stored and an Update is queued; at
        // the next start the versions are equal and the job exits at once.
        if (previous != null && context.settings.isEnabled(PayloadType.Update)) {
            logger.i("App updated from " + previous + " to " + version);
            context.profile.getUpdatesQueue().offer(AttemptRequester.build(context, PayloadType.Update));
        }
        return ResultFactory.done();
    }
}
