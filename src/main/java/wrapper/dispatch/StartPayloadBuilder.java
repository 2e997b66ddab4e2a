/*
 * Turns the arguments of a start into a StartPayload; only the start time, context, app GUID,
 * partner name, executor and instance id end up in it.
 */
package wrapper.dispatch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;
import task.ThreadExecutor;

public final class StartPayloadBuilder
{
    private StartPayloadBuilder()
    {
    }

    @NonNull
    public static StartPayload build(final long epochMillis, final long uptimeMillis, @NonNull final Context context,
                                     @Nullable final String appGuid, @Nullable final String partnerName,
                                     @NonNull final ThreadExecutor executor, @NonNull final String sdkVersion,
                                     @NonNull final String buildDate, @NonNull final String instanceId,
                                     @NonNull final String platform, @Nullable final JsonMap wrapper)
    {
        // The builder adds no defaults or checks, so nulls for the GUID and partner name pass
        // straight through.
        return new StartPayload(epochMillis, context, appGuid, partnerName, executor, instanceId);
    }
}
