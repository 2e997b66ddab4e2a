/*
 * Wraps the attribution JSON map; fromJson turns a missing map into null rather than an empty
 * object.
 */
package attribution;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;
import json.TimestampedJson;

/**
 * Attribution data the app gave for this install.
 */
public final class AttributionData extends TimestampedJson
{
    public AttributionData(@NonNull final JsonMap json)
    {
        super(json);
    }

    @Nullable
    public static AttributionData fromJson(@Nullable final JsonMap json)
    {
        return json == null ? null : new AttributionData(json);
    }
}
