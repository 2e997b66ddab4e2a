/*
 * Job built through create with a nullable listener. It runs once on the worker queue, reads the
 * config held by context.sdk, posts one onConfigCompleted call to the main thread and then reports
 * done.
 */
package config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.SdkConfig;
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

import configapi.ConfigCompletedListener;
import logging.LoggerFactory;

import java.util.Collections;

/**
 * Hands the listener the config once the config job is done, on the main thread. Without a
 * listener there is nothing to tell.
 */
public final class ConfigCompletedHandlerJob extends JobBase
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "ConfigCompletedHandler");

    @Nullable private final ConfigCompletedListener listener;

    public ConfigCompletedHandlerJob(@Nullable final ConfigCompletedListener listener)
    {
        // A one-shot job on the Worker queue; the single-item list names the config job, which
        // this job follows.
        super("Base", JobConstants.CATEGORY_BASE, "ConfigCompletedHandler", "", Collections.singletonList(JobConstants.JOB_NAME_CONFIG),
                JobType.OneShot, TaskQueue.Worker, logger);
        this.listener = listener;
    }

    @NonNull
    public static JobFactory create(@Nullable final ConfigCompletedListener listener)
    {
        return new ConfigCompletedHandlerJob(listener);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        // The job state is cast to JobContext; a state of any other type throws ClassCastException
        // here.
        final JobContext context = (JobContext) state;
        if (listener != null) {
            // The config is read on the worker thread before posting, so the listener receives the
            // value present when the job ran and the main thread does no lookup.
            final SdkConfig config = context.sdk.config().getResponse().sdkConfig();
            context.runtime.getMainThread().post(() -> listener.onConfigCompleted(config));
        }
        // Done is returned in both branches; the listener call itself runs later, after this
        // method has returned.
        return ResultFactory.done();
    }
}
