/*
 * A one-shot job on the IO queue that asks Play services for the App Set id and stores it under
 * "app_set_id" through CollectionJob.put. The call blocks for up to ten seconds; any failure, a
 * timeout included, is logged, and the job still reports done with no id stored.
 */
package u1;

import androidx.annotation.NonNull;

import app.job.JobBase;
import app.job.JobConstants;
import app.job.JobContext;
import app.job.JobFactory;
import app.jobresult.JobResponse;
import app.jobresult.JobTrigger;
import app.jobresult.ResultFactory;
import app.jobstate.JobState;

import collection.CollectionJob;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.tasks.Tasks;
import com.kochava.core.job.job.internal.JobType;
import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.core.task.internal.TaskQueue;

import logging.LoggerFactory;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Collects the Play services App Set id into the device parameters. The App Set library is
 * optional (u1.GoogleDependencies.isAppSetPresent checks for it before this job is queued).
 */
public final class AppSetIdJob extends JobBase
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Google", "AppSetId");

    public AppSetIdJob()
    {
        super("Google", JobConstants.CATEGORY_BASE, JobConstants.JOB_NAME_APP_SET_ID, "", Collections.emptyList(), JobType.OneShot, TaskQueue.IO, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new AppSetIdJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        // The state is cast to JobContext to reach the runtime's Android Context and to give
        // CollectionJob.put its target.
        final JobContext context = (JobContext) state;
        try {
            // Tasks.await blocks this thread until the id arrives or ten seconds pass, when it
            // throws a TimeoutException.
            CollectionJob.put(context, "app_set_id", Tasks.await(AppSet.getClient(context.runtime.getContext()).getAppSetIdInfo(), 10, TimeUnit.SECONDS).getId());
        } catch (final Throwable e) {
            logger.m("Unable to read the app set id. " + LoggerFactory.describeThrowable(e));
        }
        return ResultFactory.done();
    }
}
