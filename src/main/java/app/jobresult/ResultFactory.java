/*
 * Builds the JobResponse that a job's run method returns. Each method sets one Action, and only
 * retryAfter and goAsync carry a delay; the others use 0.
 */
package app.jobresult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ResultFactory
{
    private ResultFactory()
    {
    }

    @NonNull
    public static JobResponse complete(@Nullable final Object value)
    {
        return new JobResponse(JobResponse.Action.Complete, value, 0L);
    }

    @NonNull
    public static JobResponse done()
    {
        // A Complete with a null value, used for example when the payload queue is empty or
        // sending is disabled.
        return complete(null);
    }

    @NonNull
    public static JobResponse pending()
    {
        return new JobResponse(JobResponse.Action.Pending, null, 0L);
    }

    @NonNull
    public static JobResponse retryAfter(final long delayMillis)
    {
        return new JobResponse(JobResponse.Action.Retry, null, delayMillis);
    }

    @NonNull
    public static JobResponse goAsync(final long timeoutMillis)
    {
        return new JobResponse(JobResponse.Action.Async, null, timeoutMillis);
    }
}
