package attribution;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;

/**
 * Attribution data the app gave for this install, as JSON with the time it was gathered under "timestamp".
 */
public final class AttributionData
{
    @NonNull private final JsonMap json;

    public AttributionData(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    @Nullable
    public static AttributionData fromJson(@Nullable final JsonMap json)
    {
        return json == null ? null : new AttributionData(json);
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

    @NonNull
    public JsonMap toJson()
    {
        return json;
    }
}
