package app.jobresult;

/**
 * How long a job may take, from its start to its result; 0 is no limit. Made by JobTimeouts.
 */
public final class JobTimeout
{
    public final long timeoutMillis;

    JobTimeout(final long timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }
}
