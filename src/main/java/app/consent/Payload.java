/*
 * Builds and sends one outgoing payload. create fills a fresh body from the type, the ids, build
 * constants and a send time, leaving an empty data object that callers fill through getData. send
 * checks the server config first, and request makes a single post and attaches a backoff delay
 * chosen from the caller's table.
 */
package app.consent;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.config.SdkConfig;
import app.network.PayloadRequests;
import app.network.PayloadResponses;
import app.network.PayloadResult;

import com.kochava.measurement.base.BuildConfig;

import json.JsonFactory;
import json.JsonMap;
import util.TimeFormat;

/**
 * A payload: its kind, its target URL and the JSON body sent there ({action, kochava_app_id, partner_name, nt_id,
 * sdk_version, sdk_protocol, send_date, data}). getPayload() gives all three as JSON, which
 * buildWithJson reads back.
 */
public final class Payload implements PayloadSource
{
    @NonNull private final PayloadType type;
    @NonNull private final Uri url;
    @NonNull private final JsonMap body;

    private Payload(@NonNull final PayloadType type, @NonNull final Uri url, @NonNull final JsonMap body)
    {
        this.type = type;
        this.url = url;
        this.body = body;
    }

    @NonNull
    public static PayloadSource create(@NonNull final PayloadType type, @NonNull final String requestId,
                                       final String appGuid, final String partnerName, final long timeMillis, @NonNull final Uri url)
    {
        final JsonMap body = JsonFactory.create();
        body.setString("action", type.getKey());
        body.setString("kochava_app_id", appGuid);
        body.setString("partner_name", partnerName);
        body.setString("nt_id", requestId);
        body.setString("sdk_version", BuildConfig.SDK_VERSION);
        body.setString("sdk_protocol", BuildConfig.SDK_PROTOCOL);
        // send_date is written in seconds through TimeFormat.toSeconds, while timeMillis comes in
        // as milliseconds.
        body.setLong("send_date", TimeFormat.toSeconds(timeMillis));
        body.setMap("data", JsonFactory.create());
        return new Payload(type, url, body);
    }

    @NonNull
    public static PayloadSource buildWithJson(@NonNull final JsonMap json)
    {
        // Missing fields give an empty type key, which fromKey maps to Event since no type has an
        // empty key, and a Uri parsed from an empty string.
        return new Payload(PayloadType.fromKey(json.getString("type", "")),
                Uri.parse(json.getString("url", "")), json.getMap("body", true));
    }

    /** The body's data object; changes to it go into the body. */
    @NonNull
    @Override
    public JsonMap getData()
    {
        return body.getMap("data", true);
    }

    @NonNull
    @Override
    public JsonMap getMetadata()
    {
        final JsonMap metadata = JsonFactory.create();
        metadata.setString("type", type.getKey());
        metadata.setString("url", url.toString());
        return metadata;
    }

    @NonNull
    @Override
    public JsonMap getPayload()
    {
        // getMetadata builds a new map on each call, so adding the body here leaves later metadata
        // maps without it.
        final JsonMap json = getMetadata();
        json.setMap("body", body);
        return json;
    }

    @NonNull
    @Override
    public Uri getUrl()
    {
        return url;
    }

    @NonNull
    @Override
    public PayloadType getType()
    {
        return type;
    }

    @Override
    public boolean canSend(@NonNull final Context context, @NonNull final SdkConfig sdkConfig)
    {
        // Sending is allowed unless the server config marks the SDK disabled; the context is not
        // consulted.
        return !sdkConfig.isDisabled();
    }

    @Override
    public void send(@NonNull final Context context, @NonNull final SdkConfig sdkConfig)
    {
        if (canSend(context, sdkConfig)) {
            // Uses the payload's own url, attempt 1 and an empty backoff table, and drops the
            // returned result, so send makes a single attempt.
            request(context, url, 1, new long[0]);
        }
    }

    /** Posts the body once; a retryable failure waits the backoff of its attempt (the last one past the end). */
    @NonNull
    @Override
    public PayloadResult request(@NonNull final Context context, @NonNull final Uri customUrl, final int attempt,
                                 @NonNull final long[] backoffMillis)
    {
        // The retry decider answers noRetry on every call, so any wait between attempts is left to
        // the caller through the delay returned below.
        final PayloadResult result = PayloadRequests.newRequest(context, customUrl)
                .setBody(body)
                .execute(1, (attempts, transientError, backoff) -> PayloadResponses.noRetry());
        // The attempt is clamped into 1..length and used as a 1-based index, so attempts past the
        // end reuse the last entry: with {1000, 5000}, attempt 0 or 1 gives 1000 and attempt 3
        // gives 5000. An empty table gives 0.
        final long delay = backoffMillis.length == 0 ? 0L : backoffMillis[Math.min(Math.max(attempt, 1), backoffMillis.length) - 1];
        // Rebuilds the result with the same success flag, timing, retry flag, data and status,
        // adding the delay chosen above.
        return new PayloadResult(result.isSuccess(), result.getStartTimeMillis(), result.getDurationMillis(),
                result.isRetryAllowed(), delay, result.getData(), result.getStatusCode());
    }
}
