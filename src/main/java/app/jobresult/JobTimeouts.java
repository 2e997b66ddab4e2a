package app.jobresult;

import androidx.annotation.NonNull;

public final class JobTimeouts
{
    private JobTimeouts()
    {
    }

    /** No time limit. */
    @NonNull
    public static JobTimeout none()
    {
        return new JobTimeout(0L);
    }

    /** The job times out after the given time. */
    @NonNull
    public static JobTimeout waitFor(final long timeoutMillis)
    {
        return new JobTimeout(Math.max(0L, timeoutMillis));
    }
}
