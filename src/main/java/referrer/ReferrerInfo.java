package referrer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;

/**
 * The install referrer gathered for this install, as JSON with the time it was gathered under "timestamp".
 */
public final class ReferrerInfo
{
    @NonNull private final JsonMap json;

    public ReferrerInfo(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    @Nullable
    public static ReferrerInfo fromJson(@Nullable final JsonMap json)
    {
        return json == null ? null : new ReferrerInfo(json);
    }

    /** Valid when it holds data beyond its timestamp. */
    public boolean isValid()
    {
        return json.length() > (json.has("timestamp") ? 1 : 0);
    }

    public long getTimestamp()
    {
        return json.getLong("timestamp", 0L);
    }

    /** False when the device cannot give a referrer at all, so trying again is of no use. */
    public boolean isSupported()
    {
        final String status = json.getString("status", null);
        return !ReferrerStatus.FeatureNotSupported.key.equals(status) && !ReferrerStatus.MissingDependency.key.equals(status);
    }

    /** True once the referrer was read. */
    public boolean isGathered()
    {
        return ReferrerStatus.Ok.key.equals(json.getString("status", null));
    }

    @NonNull
    public JsonMap toJson()
    {
        return json;
    }
}
