package core;

import androidx.annotation.NonNull;

import com.kochava.core.task.internal.TaskQueue;

/**
 * What the profile and its stores need from the SDK's task manager: a queue to run work on.
 * task.ThreadExecutor implements it.
 */
public interface MeasurementCore
{
    void runOn(@NonNull TaskQueue queue, @NonNull Runnable task);
}
