package app.jobresult;

/**
 * How long a job may take, from its start to its result; 0 is no limit. Made by EmptyResults.
 */
public final class JobResult
{
    public final long timeoutMillis;

    JobResult(final long timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }
}
