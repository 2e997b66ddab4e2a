package push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;

/**
 * The push notification token registered for this install, as JSON with the time it was gathered under "timestamp".
 */
public final class PushData
{
    @NonNull private final JsonMap json;

    public PushData(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    @Nullable
    public static PushData fromJson(@Nullable final JsonMap json)
    {
        return json == null ? null : new PushData(json);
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
