package app.jobresult;

import androidx.annotation.Nullable;

/**
 * What a run of a job asks for next; made by ResultFactory.
 */
public final class JobResponse
{
    public enum Action
    {
        /** The job is finished with the value. */
        Complete,
        /** The job waits until it is resumed. */
        Pending,
        /** The job runs again after the delay; a delay below 0 means at once. */
        Retry,
        /** The job waits for resumeAsync, or runs again with ResumeAsyncTimeOut after the delay. */
        Async
    }

    public final Action action;
    @Nullable public final Object value;
    public final long delayMillis;

    JobResponse(final Action action, @Nullable final Object value, final long delayMillis)
    {
        this.action = action;
        this.value = value;
        this.delayMillis = delayMillis;
    }
}
