package app.job;

import androidx.annotation.NonNull;

import app.dependency.WaitState;
import app.dependency.ReadyListener;
import app.jobstate.JobState;

import com.kochava.core.log.internal.ClassLoggerApi;

/**
 * A named dependency. Jobs that list its name run only while its wait state is ready.
 */
public abstract class JobDefinition implements JobFactory
{
    @NonNull public final String name;

    ReadyListener responder;

    public JobDefinition(@NonNull final String module, @NonNull final String category,
                         @NonNull final String name, @NonNull final ClassLoggerApi logger)
    {
        this.name = name;
    }

    /** Called once, when the definition is added to a job manager. */
    public abstract ReadyListener createResponder(JobState state);

    public abstract WaitState getWaitState(JobState state);

    @NonNull
    @Override
    public final String getName()
    {
        return name;
    }
}
