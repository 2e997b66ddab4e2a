/*
 * Carries one name/value pair fixed at creation. When run, it builds an IdentityLink payload whose
 * data holds {"identity_link": {name: value}} and offers it to the identity link queue, which
 * QueueWorkerJob drains. The job is one-shot, runs on IO and has no dependencies.
 */
package jobs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.PayloadType;
import app.consent.PayloadSource;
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

import json.JsonFactory;
import json.JsonMap;
import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Queues an identity link payload linking the name to the value.
 */
public final class IdentityLinkJob extends JobBase
{
    public static final String TAG = "IdentityLink";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    /**
     * The name becomes the single key inside the identity_link object.
     */
    @NonNull final String name;
    /**
     * When the value is null, run queues nothing.
     */
    @Nullable final String value;

    public IdentityLinkJob(@NonNull final String name, @Nullable final String value)
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.IO, logger);
        this.name = name;
        this.value = value;
    }

    @NonNull
    public static JobFactory create(@NonNull final String name, @Nullable final String value)
    {
        return new IdentityLinkJob(name, value);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // A null value or a disabled IdentityLink type ends the job as done with nothing queued.
        if (value == null || !context.settings.isEnabled(PayloadType.IdentityLink)) {
            return ResultFactory.done();
        }
        final PayloadSource payload = AttemptRequester.build(context, PayloadType.IdentityLink);
        final JsonMap link = JsonFactory.create();
        // Example: name "user_id" and value "42" give {"user_id":"42"}.
        link.setString(name, value);
        // Setting the key replaces any identity_link entry that the built payload's data already
        // holds.
        payload.getData().setMap("identity_link", link);
        context.profile.getIdentityLinkQueue().offer(payload);
        return ResultFactory.done();
    }
}
