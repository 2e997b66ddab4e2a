package wrapper.dispatch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;
import task.ThreadExecutor;

/**
 * What a start of the SDK was given and when it happened.
 */
public final class StartPayload
{
    public final long epochMillis;
    public final long uptimeMillis;
    @NonNull public final Context context;
    @Nullable public final String appGuid;
    @Nullable public final String partnerName;
    @NonNull public final ThreadExecutor executor;
    @NonNull public final String sdkVersion;
    @NonNull public final String buildDate;
    @NonNull public final String instanceId;
    @NonNull public final String platform;
    @Nullable public final JsonMap wrapper;

    StartPayload(final long epochMillis, final long uptimeMillis, @NonNull final Context context, @Nullable final String appGuid,
                 @Nullable final String partnerName, @NonNull final ThreadExecutor executor, @NonNull final String sdkVersion,
                 @NonNull final String buildDate, @NonNull final String instanceId, @NonNull final String platform,
                 @Nullable final JsonMap wrapper)
    {
        this.epochMillis = epochMillis;
        this.uptimeMillis = uptimeMillis;
        this.context = context;
        this.appGuid = appGuid;
        this.partnerName = partnerName;
        this.executor = executor;
        this.sdkVersion = sdkVersion;
        this.buildDate = buildDate;
        this.instanceId = instanceId;
        this.platform = platform;
        this.wrapper = wrapper;
    }

    @Nullable
    public String getAppGuid()
    {
        return appGuid;
    }
}
