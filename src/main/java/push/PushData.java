/*
 * The push token record is kept as JSON inside TimestampedJson. fromJson maps a null map to null
 * rather than to an empty record.
 */
package push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;
import json.TimestampedJson;

/**
 * The push notification token registered for this install.
 */
public final class PushData extends TimestampedJson
{
    public PushData(@NonNull final JsonMap json)
    {
        super(json);
    }

    @Nullable
    public static PushData fromJson(@Nullable final JsonMap json)
    {
        return json == null ? null : new PushData(json);
    }
}
