package app.network;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * The outcome of a request: success, whether and when to retry (a delay of -1 is at once), the
 * response body as JSON (a redirect's target under "location"), the status code (0 when no
 * response came) and a log line.
 */
public final class PayloadResult
{
    private final boolean success;
    private final long startTimeMillis;
    private final long durationMillis;
    private final boolean retryAllowed;
    private final long retryDelayMillis;
    @NonNull private final JsonMap data;
    private final int statusCode;

    public PayloadResult(final boolean success, final long startTimeMillis, final long durationMillis, final boolean retryAllowed,
                         final long retryDelayMillis, @NonNull final JsonMap data, final int statusCode)
    {
        this.success = success;
        this.startTimeMillis = startTimeMillis;
        this.durationMillis = durationMillis;
        this.retryAllowed = retryAllowed;
        this.retryDelayMillis = retryDelayMillis;
        this.data = data;
        this.statusCode = statusCode;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public long getStartTimeMillis()
    {
        return startTimeMillis;
    }

    public long getDurationMillis()
    {
        return durationMillis;
    }

    public boolean isRetryAllowed()
    {
        return retryAllowed;
    }

    public long getRetryDelayMillis()
    {
        return retryDelayMillis;
    }

    @NonNull
    public JsonMap getData()
    {
        return data;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    @NonNull
    public String getLog()
    {
        return "Request " + (success ? "succeeded" : "failed") + " with status " + statusCode + " in " + durationMillis + " ms";
    }
}
