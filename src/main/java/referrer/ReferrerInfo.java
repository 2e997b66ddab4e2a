package referrer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;
import json.TimestampedJson;

/**
 * The install referrer gathered for this install.
 */
public final class ReferrerInfo extends TimestampedJson
{
    public ReferrerInfo(@NonNull final JsonMap json)
    {
        super(json);
    }

    @Nullable
    public static ReferrerInfo fromJson(@Nullable final JsonMap json)
    {
        return json == null ? null : new ReferrerInfo(json);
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
}
