/*
 * A one-shot worker-queue job that writes one host-given instruction into the settings storage
 * when it runs. The flag and data are captured at creation, so the value stored is the one given
 * when the job was made, whatever runs later.
 */
package wrapper.dispatch;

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
 * Keeps an advanced instruction the host gave (a null value removes it) in the settings storage,
 * under "instruction." and its flag.
 */
public final class AdvancedInstructionJob extends JobBase
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "AdvancedInstruction");

    @NonNull private final String flag;
    @Nullable private final String data;

    public AdvancedInstructionJob(@NonNull final String flag, @Nullable final String data)
    {
        // No dependencies and no group, so it runs as soon as the manager reaches it, in the store
        // category rather than the base one.
        super("Base", JobConstants.CATEGORY_STORE, "AdvancedInstruction", "", Collections.emptyList(),
                JobType.OneShot, TaskQueue.Worker, logger);
        this.flag = flag;
        this.data = data;
    }

    @NonNull
    public static JobFactory create(@NonNull final String flag, @Nullable final String data)
    {
        return new AdvancedInstructionJob(flag, data);
    }

    /**
     * The key is the prefix plus the flag, so a flag "abc" is stored under "instruction.abc"; data
     * is passed through as it is, null included.
     */
    @NonNull
    @Override
    public JobResponse run(@NonNull final JobState state, @NonNull final JobTrigger trigger)
    {
        ((JobContext) state).settings.storage().putString("instruction." + flag, data);
        return ResultFactory.done();
    }
}
