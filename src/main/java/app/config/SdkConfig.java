package app.config;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * The config the SDK got from its server, as handed to the host.
 */
public final class SdkConfig
{
    @NonNull private final JsonMap json;

    public SdkConfig(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    /** True when the server turned the SDK off. */
    public boolean isDisabled()
    {
        return json.getMap("sdk", true).getBoolean("disabled", false);
    }

    @NonNull
    public JsonMap toJson()
    {
        return json;
    }
}
