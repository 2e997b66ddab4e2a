package permissions;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Which declared permissions the app holds, by name.
 */
public final class Permissions
{
    @NonNull private final JsonMap json;

    public Permissions(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    @NonNull
    public JsonMap toJson()
    {
        return json;
    }
}
