/*
 * Job that copies the profile's consent-declined answer into the install's privacy mode. It runs
 * once on the worker queue, with the config job as the only entry of its dependency list, and
 * finishes done in a single step.
 */
package consent;

import androidx.annotation.NonNull;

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

import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Puts the install in privacy mode while consent is declined, once the config says whether consent applies.
 */
public final class ConsentJob extends JobBase
{
    public static final String TAG = "Consent";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public ConsentJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(JobConstants.JOB_NAME_CONFIG), JobType.OneShot, TaskQueue.Worker, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new ConsentJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // The flag is written either way: a false from isConsentDeclined is passed on just as a
        // true is.
        context.profile.getInstallState().setPrivacyMode(context.profile.isConsentDeclined());
        return ResultFactory.done();
    }
}
