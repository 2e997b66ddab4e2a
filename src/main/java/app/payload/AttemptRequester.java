package app.payload;

import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.consent.PayloadType;
import app.consent.Payload;
import app.consent.PayloadQueue;
import app.consent.PayloadSource;
import app.job.JobContext;
import app.jobresult.JobResponse;
import app.jobresult.ResultFactory;
import app.network.PayloadResult;

import com.kochava.core.log.internal.ClassLoggerApi;

import dispatch.DispatchRequest;
import event.EventBuilder;
import params.ParamBuilder;
import util.TimeFormat;

/**
 * Builds payloads from the stored state and sends them with the job's payload sender. Both run on
 * the IO queue only: building holds the profile's lock while it hands URLs to the sender, and
 * sending holds the sender's lock while it reads the profile.
 */
public final class AttemptRequester
{
    private AttemptRequester()
    {
    }

    /** A payload of the kind whose data is the stored state (see ProfileApi.populateRequest). */
    @NonNull
    public static PayloadSource build(@NonNull final JobContext context, @NonNull final PayloadType type)
    {
        final EventBuilder eventBuilder = new EventBuilder();
        context.profile.populateRequest(new DispatchRequest(context.runtime.getRequestId()), eventBuilder, new ParamBuilder(),
                context.network, context.network::setPrimaryUrls);
        final PayloadSource payload = create(context, type);
        payload.getData().merge(eventBuilder.toJson());
        return payload;
    }

    /** An empty payload of the kind, for the kind's own endpoint. */
    @NonNull
    public static PayloadSource create(@NonNull final JobContext context, @NonNull final PayloadType type)
    {
        return Payload.create(type, context.runtime.getRequestId(), context.sdk.device().getAppGuid(), context.sdk.device().getPartnerName(),
                TimeFormat.currentTimeMillis(), Uri.EMPTY);
    }

    /**
     * Sends once. On success it completes with the result; a failure that may be retried asks for
     * a retry after the sender's delay, any other completes with null. The flag is true when the
     * attempt counts (not an immediate retry on another URL).
     */
    @NonNull
    public static Pair<Boolean, JobResponse> send(@NonNull final ClassLoggerApi logger, final int attempts,
                                                  @NonNull final JobContext context, @NonNull final PayloadSource payload)
    {
        final PayloadResult result = context.network.transmit(TimeFormat.currentTimeMillis(), payload, context.runtime.getContext(), attempts);
        if (result.isSuccess()) {
            return new Pair<>(false, ResultFactory.complete(result));
        }
        if (result.isRetryAllowed()) {
            return new Pair<>(result.getRetryDelayMillis() != -1L, ResultFactory.retryAfter(result.getRetryDelayMillis()));
        }
        logger.i("Sending " + payload.getType().getKey() + " failed for good");
        return new Pair<>(false, ResultFactory.complete(null));
    }

    /**
     * Sends the oldest payload of the queue: removed once sent or failed for good, kept for a retry
     * otherwise. Asks to run again while the queue holds more; done when it is empty.
     */
    @NonNull
    public static Pair<Boolean, JobResponse> attempt(@NonNull final ClassLoggerApi logger, final int attempts,
                                                     @NonNull final JobContext context, @NonNull final PayloadQueue queue)
    {
        final PayloadSource payload = queue.get();
        if (payload == null) {
            return new Pair<>(false, ResultFactory.done());
        }
        if (!payload.canSend(context.runtime.getContext(), context.sdk.config().getResponse().sdkConfig())) {
            logger.m("Sending is disabled, keeping the queued payloads");
            return new Pair<>(false, ResultFactory.done());
        }
        final Pair<Boolean, JobResponse> sent = send(logger, attempts, context, payload);
        if (sent.second.action == JobResponse.Action.Retry) {
            return sent;
        }
        queue.remove();
        return new Pair<>(false, queue.isEmpty() ? ResultFactory.done() : ResultFactory.retryAfter(0L));
    }
}
