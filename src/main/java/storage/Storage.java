package storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import json.JsonMap;

import java.util.Map;

/**
 * A persistent key-value store (one SharedPreferences file per name).
 */
public final class Storage
{
    @NonNull private final SharedPreferences preferences;
    private volatile boolean deleted = false;

    Storage(@NonNull final Context context, @NonNull final String name)
    {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(@NonNull final String key, @Nullable final String value)
    {
        if (!deleted) {
            preferences.edit().putString(key, value).apply();
        }
    }

    @Nullable
    public String getString(@NonNull final String key, @Nullable final String fallback)
    {
        return preferences.getString(key, fallback);
    }

    public void putLong(@NonNull final String key, final long value)
    {
        if (!deleted) {
            preferences.edit().putLong(key, value).apply();
        }
    }

    public long getLong(@NonNull final String key, final long fallback)
    {
        return preferences.getLong(key, fallback);
    }

    public void putBoolean(@NonNull final String key, final boolean value)
    {
        if (!deleted) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public boolean getBoolean(@NonNull final String key, final boolean fallback)
    {
        return preferences.getBoolean(key, fallback);
    }

    /** The string entries whose keys start with the prefix, keyed without it. */
    @NonNull
    public JsonMap getStrings(@NonNull final String prefix)
    {
        final JsonMap json = JsonFactory.create();
        for (final Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                json.setString(entry.getKey().substring(prefix.length()), (String) entry.getValue());
            }
        }
        return json;
    }

    /** A null map removes the key. */
    public void putJson(@NonNull final String key, @Nullable final JsonMap value)
    {
        putString(key, value == null ? null : value.toString());
    }

    /** With allowEmpty, a missing key gives an empty map instead of null. */
    public JsonMap getJson(@NonNull final String key, final boolean allowEmpty)
    {
        final String text = preferences.getString(key, null);
        if (text == null) {
            return allowEmpty ? JsonFactory.create() : null;
        }
        return JsonFactory.parseMap(text, true);
    }

    /**
     * A reset deletes everything stored, and this storage writes nothing more: work still running
     * for a shut down SDK leaves no data behind.
     */
    public void setReset(final boolean isReset)
    {
        if (isReset) {
            deleted = true;
            preferences.edit().clear().commit();
        }
    }
}
