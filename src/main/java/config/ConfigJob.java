/*
 * Job that sends the Init payload, with the device id added, through AttemptRequester on the IO
 * queue. When the answer carries data, it stores that data as the profile's response. It has an
 * empty dependency list and keeps its own attempt count across runs of the same instance.
 */
package config;

import android.util.Pair;

import androidx.annotation.NonNull;

import app.consent.PayloadType;
import app.consent.PayloadSource;
import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobstate.JobState;
import app.network.PayloadResult;
import app.payload.AttemptRequester;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;
import response.ProfileResponse;

import java.util.Collections;

/**
 * Fetches the config from the SDK's server at each start and stores it. Failures are retried as
 * the sender says; one that may not be retried leaves the stored config in use.
 */
public final class ConfigJob extends JobBase
{
    public static final String TAG = JobConstants.JOB_NAME_CONFIG;
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    /**
     * The attempt number handed to send; it starts at 1 and rises by one each time send's first
     * value is true, so the first run reports 1 and the next run after that reports 2.
     */
    private int attempts = 1;

    public ConfigJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Collections.emptyList(), JobType.OneShot, TaskQueue.IO, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new ConfigJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        final PayloadSource payload = AttemptRequester.create(context, PayloadType.Init);
        payload.getData().setString("kochava_device_id", context.sdk.device().getDeviceIdValue());
        final Pair<Boolean, JobResponse> sent = AttemptRequester.send(logger, attempts, context, payload);
        if (sent.first) {
            attempts++;
        }
        // Only a PayloadResult carries response data; any other response value leaves the
        // profile's stored response as it was.
        if (sent.second.value instanceof PayloadResult) {
            context.profile.getProfileState().setResponse(new ProfileResponse(((PayloadResult) sent.second.value).getData()));
            logger.i("Config received");
        }
        // The requester's response is returned unchanged, so send's answer decides what the job
        // runner does next.
        return sent.second;
    }
}
