/*
 * Builds a map from each permission the SDK declares to whether the app holds it, and stores that
 * map on the install state as a Permissions object. The declared list is JSON array text that is
 * wrapped in an object so the map parser can read it. The job is one-shot, runs on the worker
 * queue and is given an empty dependency list.
 */
package jobs;

import android.content.pm.PackageManager;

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
import com.kochava.measurement.base.BuildConfig;

import json.JsonFactory;
import json.JsonList;
import json.JsonMap;
import logging.LoggerFactory;
import permissions.Permissions;

import java.util.Arrays;

/**
 * Records which of the permissions the SDK declares (BuildConfig.SDK_PERMISSIONS) the app holds.
 */
public final class DefaultCollectionExtrasJob extends JobBase
{
    public static final String TAG = "DefaultCollectionExtras";
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", TAG);

    public DefaultCollectionExtrasJob()
    {
        super("Base", JobConstants.CATEGORY_BASE, TAG, "", Arrays.asList(), JobType.OneShot, TaskQueue.Worker, logger);
    }

    @NonNull
    public static JobFactory create()
    {
        return new DefaultCollectionExtrasJob();
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final JobContext context = (JobContext) state;
        // Wrapping the array as {"list": ...} lets parseMap read it; with both allowEmpty flags
        // true, malformed text gives an empty list, the loop runs zero times and an empty
        // Permissions is stored.
        final JsonList declared = JsonFactory.parseMap("{\"list\":" + BuildConfig.SDK_PERMISSIONS + "}", true).getList("list", true);
        final JsonMap granted = JsonFactory.create();
        for (int i = 0; i < declared.length(); i++) {
            // A non-object entry becomes an empty map, so both its path and its name come out as
            // "".
            final JsonMap permission = declared.getMap(i, true);
            final String path = permission.getString("path", "");
            // The key is "name" when present, else the path itself, and the check always uses the
            // path; a repeated name overwrites the earlier entry, so the last one wins.
            granted.setBoolean(permission.getString("name", path),
                    context.runtime.getContext().checkSelfPermission(path) == PackageManager.PERMISSION_GRANTED);
        }
        context.profile.getInstallState().setPermissions(new Permissions(granted));
        return ResultFactory.done();
    }
}
