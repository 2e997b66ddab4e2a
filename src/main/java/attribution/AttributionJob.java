/*
 * A one-shot job on the IO queue that requests the install attribution and stores the reply in the
 * SDK's attribution state. It waits on the install-attribution dependency and ends early when the
 * GetAttribution payload is disabled or the attribution is already there. Otherwise it builds the
 * request with AttemptRequester, adds the device id and the stored deeplink prefetch strings, and
 * sends it. The attempt count lives on the job object across reruns.
 */
package attribution;

import android.util.Pair;

import androidx.annotation.NonNull;

import app.attribution.InstallAttribution;
import app.consent.PayloadType;
import app.consent.PayloadSource;
import app.deeplink.StorePairJob;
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

import json.JsonMap;
import logging.LoggerFactory;
import util.TimeFormat;

import java.util.Arrays;

/**
 * Retrieves the install attribution from the server once the install is sent, unless already retrieved or disabled.
 */
public final class AttributionJob extends JobBase
{
    public static final String TAG = "Attribution";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    /**
     * Starts at 1 and goes to send; it grows by one each time send's first value is true.
     */
    private int attempts = 1;

    public AttributionJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(JobConstants.DEPENDENCY_INSTALL_ATTRIBUTION), JobType.OneShot, TaskQueue.IO, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new AttributionJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        if (!context.settings.isEnabled(PayloadType.GetAttribution) || context.sdk.attribution().getInstallAttribution().isAvailable()) {
            return ResultFactory.done();
        }
        final PayloadSource payload = AttemptRequester.create(context, PayloadType.GetAttribution);
        payload.getData().setString("kochava_device_id", context.sdk.device().getDeviceIdValue());
        // All strings stored under StorePairJob's prefix go as one map.
        payload.getData().setMap("deeplink_prefetch", context.settings.storage().getStrings(StorePairJob.PREFIX));
        final Pair<Boolean, JobResponse> sent = AttemptRequester.send(logger, attempts, context, payload);
        if (sent.first) {
            attempts++;
        }
        // Only a PayloadResult carries data to store; any other response is returned untouched.
        if (sent.second.value instanceof PayloadResult) {
            final JsonMap data = ((PayloadResult) sent.second.value).getData();
            // The first_install flag comes from the reply, and the attribution is stamped with the
            // current time.
            context.sdk.attribution().setInstallAttribution(new InstallAttribution(data.getMap("attribution", true), true,
                    data.getBoolean("first_install", true), TimeFormat.currentTimeMillis()));
        }
        // Send's own response is returned, so what follows a failed send stays with it.
        return sent.second;
    }
}
