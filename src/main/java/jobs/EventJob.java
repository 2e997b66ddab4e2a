/*
 * Narrows QueueWorkerJob to the events queue alone by overriding only queues(). The parent's run,
 * shouldSkip and listener registration therefore all see this one queue, and the job's own name
 * gives it the log tag "KVA/Base/Event".
 */
package jobs;

import androidx.annotation.NonNull;

import app.consent.PayloadQueue;
import app.job.JobContext;
import app.job.JobFactory;

import java.util.Collections;
import java.util.List;

/**
 * Sends the queued events, oldest first, retrying as the sender says.
 */
public final class EventJob extends QueueWorkerJob
{
    public static final String TAG = "Event";

    public EventJob()
    {
        super(TAG);
    }

    @NonNull
    public static JobFactory create()
    {
        return new EventJob();
    }

    @NonNull
    @Override
    protected List<PayloadQueue> queues(@NonNull final JobContext context)
    {
        return Collections.singletonList(context.profile.getEventsQueue());
    }
}
