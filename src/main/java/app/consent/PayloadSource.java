package app.consent;

import android.content.Context;
import android.net.Uri;

import app.config.SdkConfig;
import json.JsonMap;
import app.network.PayloadResult;

/**
 * Data to be sent to a URL.
 */
public interface PayloadSource {
    /**
     * Provides the data to be sent.
     *
     * @return The data to be sent.
     */
    public abstract JsonMap getData();

    /**
     * Provides the current metadata.
     *
     * @return The current metadata.
     */
    public abstract JsonMap getMetadata();

    /**
     * Provides the current payload.
     *
     * @return The current payload.
     */
    public abstract JsonMap getPayload();

    /**
     * Provides the URL to send to.
     *
     * @return The URL to send to.
     */
    public abstract Uri getUrl();

    /**
     * Provides the payload type.
     *
     * @return The payload type.
     */
    public abstract PayloadType getType();

    /**
     * Checks if the data can be sent.
     *
     * @param context   The current context to check against.
     * @param sdkConfig The current configuration to check against.
     * @return true if the data can be sent. False otherwise.
     */
    public abstract boolean canSend(
            final Context context,
            final SdkConfig sdkConfig);

    /**
     * Sends the payload.
     *
     * @param context   The current context.
     * @param sdkConfig The current configuration.
     */
    public abstract void send(
            final Context context,
            final SdkConfig sdkConfig);

    /**
     * Sends the payload.
     *
     * @param context                      The current context.
     * @param customUrl                    The URL to send to.
     * @param minTimeResultInMilliseconds  The minimum time for a result.
     * @param backoffTimeInMillisecondList Backoff times in milliseconds between retries.
     * @return The result of the send request.
     */
    public abstract PayloadResult request(
            final Context context,
            final Uri customUrl,
            final int minTimeResultInMilliseconds,
            final long[] backoffTimeInMillisecondList);
}
