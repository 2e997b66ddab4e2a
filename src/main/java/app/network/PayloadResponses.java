/*
 * Makes the two values a RetryPolicy returns: noRetry stops PayloadRequestBuilder.execute, and
 * retryable lets it send again.
 */
package app.network;

import androidx.annotation.NonNull;

public final class PayloadResponses
{
    private PayloadResponses()
    {
    }

    @NonNull
    public static PayloadResponse noRetry()
    {
        return new PayloadResponse(false);
    }

    @NonNull
    public static PayloadResponse retryable()
    {
        return new PayloadResponse(true);
    }
}
