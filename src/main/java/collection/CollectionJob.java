/*
 * Each job pairs a key with a Collector. run calls the collector with the runtime's context and
 * stores the result under that key through put. put and putIn read the whole device parameter map,
 * change one entry and write it back with setDeviceParameters, all under the profile's lock; a
 * null value removes the key. A failing collector is caught, so the job ends done either way.
 */
package collection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.job.JobBase;
import app.job.JobContext;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import json.JsonFactory;
import json.JsonMap;
import logging.LoggerFactory;

import java.util.Collections;

/**
 * Collects one data point about the device or app into the install's device parameters, which
 * go out with the payloads.
 */
public final class CollectionJob extends JobBase
{
    /**
     * A collector may throw any Exception and may return null, which removes its key.
     */
    public interface Collector
    {
        @Nullable
        Object collect(@NonNull Context context) throws Exception;
    }

    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "Collection");

    @NonNull private final String key;
    @NonNull private final Collector collector;

    CollectionJob(@NonNull final String key, @NonNull final Collector collector)
    {
        // The job is named "Collect " plus the key, for example "Collect model", and has no
        // dependencies.
        super("Base", "collection", "Collect " + key, "", Collections.emptyList(), JobType.OneShot, TaskQueue.Worker, logger);
        this.key = key;
        this.collector = collector;
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Errors from both collecting and storing are caught, and the job still reports done;
        // nothing here retries it.
        try {
            put(context, key, collector.collect(context.runtime.getContext()));
        } catch (final Exception e) {
            logger.m("Unable to collect " + key + ": " + LoggerFactory.describeThrowable(e));
        }
        return ResultFactory.done();
    }

    /** Sets (or, for null, removes) one entry of a map among the device parameters. */
    public static void putIn(@NonNull final JobContext context, @NonNull final String group, @NonNull final String key,
                             @Nullable final Object value)
    {
        // Every update in this class holds this lock, so two jobs on the worker queue cannot
        // overwrite each other's entries.
        synchronized (context.profile) {
            final JsonMap parameters = context.profile.getInstallState().getDeviceParameters();
            // With no parameters stored yet, the group starts as an empty map.
            final JsonMap map = parameters != null ? parameters.getMap(group, true) : JsonFactory.create();
            if (value == null) {
                map.remove(key);
            } else {
                map.setValue(key, JsonFactory.toValue(value));
            }
            // put takes the same lock again, which Java allows for the holding thread. With
            // {"model":"X"} stored, putIn(ctx, "screen", "w", 1080) leaves
            // {"model":"X","screen":{"w":1080}}.
            put(context, group, map);
        }
    }

    /** Sets (or, for null, removes) one device parameter. */
    public static void put(@NonNull final JobContext context, @NonNull final String key, @Nullable final Object value)
    {
        synchronized (context.profile) {
            final JsonMap parameters = context.profile.getInstallState().getDeviceParameters();
            // The first value ever stored starts a new map.
            final JsonMap updated = parameters != null ? parameters : JsonFactory.create();
            if (value == null) {
                updated.remove(key);
            } else {
                updated.setValue(key, JsonFactory.toValue(value));
            }
            context.profile.getInstallState().setDeviceParameters(updated);
        }
    }
}
