/*
 * The install job: it waits on the config, device collection, integration and the three Google id
 * and referrer jobs, then sends one install payload unless the identity already counts as
 * installed. A successful send sets the install id and install time; any other answer is handed
 * back to the job manager as it is, which lets it retry. The attempt counter lives on the job
 * instance, so it carries across retries within one start.
 */
package wrapper.dispatch;

import android.util.Pair;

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
import app.network.PayloadResult;
import app.payload.AttemptRequester;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import integration.IntegrationJob;
import jobs.DefaultCollectionExtrasJob;
import jobs.DefaultCollectionJob;
import logging.LoggerFactory;
import util.TimeFormat;

import java.util.Arrays;

/**
 * Sends the install once the config is in, the device and wrapper data are collected and the
 * Google modules' install referrer, advertising id and App Set id read, unless this device was installed
 * before. The SDK counts as initialised when it finishes.
 */
public final class StartupJob extends JobBase
{
    public static final String TAG = JobConstants.JOB_NAME_STARTUP;
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    /**
     * Starts at 1 and is passed to each send; it grows only when the requester reports that a
     * request actually went out, so a try that sent nothing does not count.
     */
    private int attempts = 1;

    public StartupJob()
    {
        // Seven named dependencies; the job cannot run until each of them has finished, so the
        // install carries the advertising id, App Set id and referrer.
        super("Base", JobConstants.CATEGORY_BASE, TAG, "",
                Arrays.asList(JobConstants.JOB_NAME_CONFIG, DefaultCollectionJob.TAG, DefaultCollectionExtrasJob.TAG, IntegrationJob.TAG,
                        JobConstants.JOB_NAME_GOOGLE_REFERRER, JobConstants.JOB_NAME_ADVERTISING_ID, JobConstants.JOB_NAME_APP_SET_ID),
                JobType.OneShot, TaskQueue.IO, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new StartupJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // A device that was installed before sends nothing and finishes at once.
        if (context.profile.getIdentity().isInstalled()) {
            logger.m("Already installed");
            return ResultFactory.done();
        }
        final Pair<Boolean, JobResponse> sent = AttemptRequester.send(logger, attempts, context,
                AttemptRequester.build(context, PayloadType.Install));
        if (sent.first) {
            attempts++;
        }
        // Only a payload result marks the install; a retry or failure response carries another
        // value, leaves the identity untouched and is returned for the manager to act on.
        if (sent.second.value instanceof PayloadResult) {
            final PayloadResult result = (PayloadResult) sent.second.value;
            final String installId = result.getData().getString("install_id", null);
            // Falls back to the device id when the response has no install_id, so the install id
            // is never left null here.
            context.profile.getIdentity().setInstallId(installId != null ? installId : context.profile.getIdentity().getDeviceId());
            context.profile.getInstallState().setInstallTime(TimeFormat.currentTimeMillis());
            logger.i("Install sent");
        }
        return sent.second;
    }
}
