/*
 * Runs tasks on one daemon thread per task queue, each made the first time its queue is used and
 * kept in a map guarded by the object's lock. Tasks on one queue run one at a time in the order
 * their delays expire; tasks on different queues can run at once.
 */
package task;

import androidx.annotation.NonNull;

import com.kochava.core.task.internal.TaskQueue;

import core.MeasurementCore;

import instance.holder.SharedInstanceHolder;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's task manager: one thread for each task queue. reset() drops everything queued; the
 * threads are made again on the next use.
 */
public final class ThreadExecutor implements MeasurementCore
{
    private final Map<TaskQueue, ScheduledExecutorService> executors = new EnumMap<>(TaskQueue.class);

    @NonNull
    public static ThreadExecutor getInstance()
    {
        // Casts the shared instance, so the holder must hold a ThreadExecutor or this throws
        // ClassCastException.
        return (ThreadExecutor) SharedInstanceHolder.getInstance();
    }

    /** Runs the task on the Worker queue. */
    public void execute(@NonNull final Runnable task)
    {
        schedule(TaskQueue.Worker, task, 0L);
    }

    @Override
    public void runOn(@NonNull final TaskQueue queue, @NonNull final Runnable task)
    {
        schedule(queue, task, 0L);
    }

    public synchronized void schedule(@NonNull final TaskQueue queue, @NonNull final Runnable task, final long delayMillis)
    {
        ScheduledExecutorService executor = executors.get(queue);
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                // Named "kva-" plus the queue name, e.g. "kva-IO"; as a daemon it does not keep
                // the process alive.
                final Thread thread = new Thread(r, "kva-" + queue.name());
                thread.setDaemon(true);
                return thread;
            });
            executors.put(queue, executor);
        }
        // A negative delay is clamped to 0, so -50 runs as soon as the thread is free.
        executor.schedule(task, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }

    public synchronized void reset()
    {
        for (final ScheduledExecutorService executor : executors.values()) {
            // shutdownNow interrupts running tasks and drops queued ones; clearing the map makes
            // the next schedule build new threads.
            executor.shutdownNow();
        }
        executors.clear();
    }
}
