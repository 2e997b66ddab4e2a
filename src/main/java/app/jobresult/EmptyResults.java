package app.jobresult;

import androidx.annotation.NonNull;

public final class EmptyResults
{
    private EmptyResults()
    {
    }

    /** No time limit. */
    @NonNull
    public static JobResult none()
    {
        return new JobResult(0L);
    }

    /** The job times out after the given time. */
    @NonNull
    public static JobResult waitFor(final long timeoutMillis)
    {
        return new JobResult(Math.max(0L, timeoutMillis));
    }
}
