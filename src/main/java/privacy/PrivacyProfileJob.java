/*
 * One-shot job on the worker queue, with no dependencies, that makes one change to the SDK's
 * PrivacyProfileManager when it runs. The two factories fill different fields: createRegister sets
 * only the profile, and createSetEnabled sets only the name and the enabled flag. run checks the
 * profile first, so a register job never sets the enabled state itself; the profile's own enabled
 * flag decides that inside register.
 */
package privacy;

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

import logging.LoggerFactory;

import java.util.Collections;

/**
 * Registers a privacy profile, or enables or disables one by name.
 */
public final class PrivacyProfileJob extends JobBase
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "PrivacyProfile");

    @Nullable private final PrivacyProfile profile;
    @Nullable private final String name;
    /**
     * Read only when no profile is given. The register factory passes false here, and run never
     * uses it on that path.
     */
    private final boolean enabled;

    private PrivacyProfileJob(@Nullable final PrivacyProfile profile, @Nullable final String name, final boolean enabled)
    {
        super("Base", JobConstants.CATEGORY_BASE, "PrivacyProfile", "", Collections.emptyList(), JobType.OneShot, TaskQueue.Worker, logger);
        this.profile = profile;
        this.name = name;
        this.enabled = enabled;
    }

    @NonNull
    public static JobFactory createRegister(@NonNull final PrivacyProfile profile)
    {
        return new PrivacyProfileJob(profile, null, false);
    }

    @NonNull
    public static JobFactory createSetEnabled(@NonNull final String name, final boolean enabled)
    {
        return new PrivacyProfileJob(null, name, enabled);
    }

    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        final PrivacyProfileManager privacy = ((JobContext) state).sdk.privacy();
        // A profile takes precedence over a name. If both were null, run would change nothing and
        // still report done.
        if (profile != null) {
            privacy.register(profile);
        } else if (name != null) {
            privacy.setProfileEnabled(name, enabled);
        }
        return ResultFactory.done();
    }
}
