/*
 * Static factory for PayloadResult that passes its seven arguments to the constructor in the same
 * order. The private constructor means the class is only used through build.
 */
package network;

import androidx.annotation.NonNull;

import app.network.PayloadResult;

import json.JsonMap;

public final class PayloadResults
{
    private PayloadResults()
    {
    }

    @NonNull
    public static PayloadResult build(final boolean success, final long startTimeMillis, final long durationMillis, final boolean retry,
                                      final long retryDelayMillis, @NonNull final JsonMap data, final int statusCode)
    {
        return new PayloadResult(success, startTimeMillis, durationMillis, retry, retryDelayMillis, data, statusCode);
    }
}
