package event;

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

import json.JsonMap;
import json.ParamValue;
import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Sets (or, for a null value, clears) one default event parameter.
 */
public final class DefaultParameterJob extends JobBase
{
    public static final String TAG = "DefaultParameter";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    @NonNull final String name;
    @Nullable final ParamValue value;

    public DefaultParameterJob(@NonNull final String name, @Nullable final ParamValue value)
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.Worker, logger);
        this.name = name;
        this.value = value;
    }

    @NonNull
    public static JobFactory create(@NonNull final String name, @Nullable final ParamValue value)
    {
        return new DefaultParameterJob(name, value);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        final JsonMap parameters = context.profile.getDefaultParameters().getDefaultParameters().copy();
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.setValue(name, value);
        }
        context.profile.getDefaultParameters().setDefaultParameters(parameters);
        context.profile.getInstallState().setEventParameters(parameters);
        return ResultFactory.done();
    }
}
