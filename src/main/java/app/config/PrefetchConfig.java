package app.config;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * A deferred deeplink the config delivers ahead of the attribution.
 */
public final class PrefetchConfig
{
    @NonNull private final JsonMap json;

    public PrefetchConfig(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    /** Valid when it names a destination. */
    public boolean isValid()
    {
        return !json.getString("destination", "").isEmpty();
    }

    @NonNull
    public JsonMap getJson()
    {
        return json;
    }
}
