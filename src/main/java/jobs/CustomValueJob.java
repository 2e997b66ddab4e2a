package jobs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;

import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import collection.CollectionJob;
import json.ParamValue;
import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Sets (or, for a null value, clears) a custom value sent with the payloads.
 */
public final class CustomValueJob extends JobBase
{
    public static final String TAG = "CustomValue";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    @NonNull final String name;
    @Nullable final ParamValue value;

    public CustomValueJob(@NonNull final String name, @Nullable final ParamValue value)
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.Worker, logger);
        this.name = name;
        this.value = value;
    }

    @NonNull
    public static JobFactory create(@NonNull final String name, @Nullable final ParamValue value)
    {
        return new CustomValueJob(name, value);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        CollectionJob.putIn(context, "custom_values", name, value);
        return ResultFactory.done();
    }
}
