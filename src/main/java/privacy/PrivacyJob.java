/*
 * One-shot job on the worker queue that depends on the config job. It reads
 * settings.privacy.profiles from the config response and enables each profile named there in the
 * SDK's privacy manager. It only ever enables: profiles missing from the list keep their current
 * state. create() returns a new instance each time, typed as a JobFactory.
 */
package privacy;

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

import json.JsonList;
import logging.LoggerFactory;

import java.util.Arrays;

/**
 * Enables the privacy profiles the config names.
 */
public final class PrivacyJob extends JobBase
{
    public static final String TAG = "Privacy";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public PrivacyJob()
    {
        // The dependency list holds only the config job name, and the job is a one-shot that runs
        // on the worker queue.
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(JobConstants.JOB_NAME_CONFIG), JobType.OneShot, TaskQueue.Worker, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new PrivacyJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        final JsonList names = context.sdk.config().getResponse().toJson().getMap("settings", true)
                .getMap("privacy", true).getList("profiles", true);
        for (int i = 0; i < names.length(); i++) {
            // Entries that getString cannot read come back as the null default and are skipped.
            final String name = names.getString(i, null);
            if (name != null) {
                context.sdk.privacy().setProfileEnabled(name, true);
            }
        }
        return ResultFactory.done();
    }
}
