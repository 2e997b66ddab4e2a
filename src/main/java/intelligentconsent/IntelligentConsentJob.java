/*
 * Saves the consent status the host supplied into the profile's consent state, stamped with a
 * time. The status is fixed when the job is created. The timestamp comes from
 * TimeFormat.currentTimeMillis() inside run, so it marks when the job ran, not when the host made
 * the call. The job runs once on the Worker queue and always reports done.
 */
package intelligentconsent;

import androidx.annotation.NonNull;

import app.consent.status.ConsentStatus;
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
import util.TimeFormat;

import java.util.Arrays;

/**
 * Stores the consent answer the host gave, with its time.
 */
public final class IntelligentConsentJob extends JobBase
{
    public static final String TAG = "IntelligentConsent";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);
    /**
     * Consent answer from the host, kept until run stores it.
     */
    @NonNull final ConsentStatus status;

    public IntelligentConsentJob(@NonNull final ConsentStatus status)
    {
        // Runs on the Worker queue as a one-shot job with no dependencies.
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.Worker, logger);
        this.status = status;
    }

    @NonNull
    public static JobFactory create(@NonNull final ConsentStatus status)
    {
        return new IntelligentConsentJob(status);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Status and timestamp go in through one setState call, so they are stored together.
        context.profile.getConsent().setState(status, TimeFormat.currentTimeMillis());
        return ResultFactory.done();
    }
}
