package core;

import androidx.annotation.NonNull;

import task.ThreadExecutor;

/**
 * Makes the SDK core that instance.holder.SharedInstanceHolder keeps: the task manager.
 */
public final class CoreFactory
{
    private CoreFactory()
    {
    }

    @NonNull
    public static MeasurementCore create()
    {
        return new ThreadExecutor();
    }
}
