package app.job;

import androidx.annotation.NonNull;

/**
 * Something handed to a controller's job manager: a job (JobBase) or a dependency
 * (JobDefinition), known by its name.
 */
public interface JobFactory
{
    @NonNull
    String getName();
}
