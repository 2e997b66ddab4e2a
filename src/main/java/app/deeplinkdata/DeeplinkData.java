package app.deeplinkdata;

import androidx.annotation.NonNull;

import json.JsonFactory;
import json.JsonMap;

/**
 * A processed deeplink: where it leads and the raw data it came with.
 */
public final class DeeplinkData
{
    @NonNull private final String path;
    @NonNull private final JsonMap raw;

    DeeplinkData(@NonNull final String path, @NonNull final JsonMap raw)
    {
        this.path = path;
        this.raw = raw;
    }

    /** The destination; empty when there is none. */
    @NonNull
    public String getPath()
    {
        return path;
    }

    @NonNull
    public JsonMap toJson()
    {
        final JsonMap json = JsonFactory.create();
        json.setString("destination", path);
        json.setMap("raw", raw);
        return json;
    }
}
