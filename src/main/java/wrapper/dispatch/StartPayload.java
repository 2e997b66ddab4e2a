/*
 * Immutable values fixed at one start: the wall-clock start time, context, app GUID, partner name,
 * executor and instance id. The controller reads these to build its profile, storage and job
 * manager and to answer jobs.
 */
package wrapper.dispatch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import task.ThreadExecutor;

/**
 * What a start of the SDK was given and when it happened.
 */
public final class StartPayload
{
    /**
     * Wall-clock start time in milliseconds, passed to the profile controller.
     */
    public final long epochMillis;
    @NonNull public final Context context;
    @Nullable public final String appGuid;
    @Nullable public final String partnerName;
    @NonNull public final ThreadExecutor executor;
    @NonNull public final String instanceId;

    /**
     * Package-private, so payloads are made through the builder in this package.
     */
    StartPayload(final long epochMillis, @NonNull final Context context, @Nullable final String appGuid,
                 @Nullable final String partnerName, @NonNull final ThreadExecutor executor, @NonNull final String instanceId)
    {
        this.epochMillis = epochMillis;
        this.context = context;
        this.appGuid = appGuid;
        this.partnerName = partnerName;
        this.executor = executor;
        this.instanceId = instanceId;
    }

    @Nullable
    public String getAppGuid()
    {
        return appGuid;
    }
}
