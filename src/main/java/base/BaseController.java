/*
 * loadAsync starts load() once on the IO queue, and a one-count latch marks its end. awaitLoaded
 * blocks on that latch with a timeout, and shutdown passes its flag to setReset. Subclasses supply
 * load and setReset.
 */
package base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.kochava.core.task.internal.TaskQueue;

import core.MeasurementCore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of a store loaded once on the IO queue. Its accessors wait for the load with awaitLoaded.
 */
public abstract class BaseController implements BaseApi
{
    @NonNull public final Context context;
    @NonNull public final MeasurementCore core;
    private final CountDownLatch loaded = new CountDownLatch(1);
    /**
     * Guarded by the object lock; a second loadAsync call returns at once and its callback never
     * runs.
     */
    private boolean loadStarted = false;

    public BaseController(@NonNull final Context context, @NonNull final MeasurementCore core)
    {
        // The application context is kept when there is one, else the context given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.core = core;
    }

    @WorkerThread
    public abstract void load();

    public abstract void setReset(boolean isReset);

    @Override
    public synchronized void loadAsync(@Nullable final Runnable onLoaded)
    {
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        core.runOn(TaskQueue.IO, () -> {
            try {
                load();
            } finally {
                // Counted down in finally, so waiters wake even if load throws; in that case
                // onLoaded is skipped as the exception leaves the task.
                loaded.countDown();
            }
            if (onLoaded != null) {
                onLoaded.run();
            }
        });
    }

    /** Waits up to the given time for the load; false if it has not finished. */
    public boolean awaitLoaded(final long timeoutMillis)
    {
        try {
            // A timeout of 0 returns at once with whether the load has finished.
            return loaded.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, and reports the
            // load as not finished.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void shutdown(final boolean deleteData)
    {
        setReset(deleteData);
    }
}
