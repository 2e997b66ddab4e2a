/*
 * Turns event data into a queued event payload. run first checks the settings. If event payloads
 * are disabled, it logs, drops the data and still reports done. Otherwise AttemptRequester builds
 * an Event payload, the event data is merged into that payload's data, and the payload is offered
 * to the profile's events queue. The job runs once on the IO queue.
 */
package event;

import androidx.annotation.NonNull;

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

import json.JsonMap;
import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Queues an event payload carrying the event's data.
 */
public final class SendEventJob extends JobBase
{
    public static final String TAG = "SendEvent";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    /**
     * Event data held until run merges it into the built payload.
     */
    @NonNull final JsonMap data;

    public SendEventJob(@NonNull final JsonMap data)
    {
        // Runs on the IO queue as a one-shot job with no dependencies.
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.IO, logger);
        this.data = data;
    }

    @NonNull
    public static JobFactory create(@NonNull final JsonMap data)
    {
        return new SendEventJob(data);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        if (!context.settings.isEnabled(PayloadType.Event)) {
            logger.m("Events are disabled, dropping the event");
            // A dropped event reports the same done result as a queued one.
            return ResultFactory.done();
        }
        final PayloadSource payload = AttemptRequester.build(context, PayloadType.Event);
        // The merge happens after the payload is built, so the event data is added onto the
        // payload's built data rather than replacing that object.
        payload.getData().merge(data);
        context.profile.getEventsQueue().offer(payload);
        return ResultFactory.done();
    }
}
