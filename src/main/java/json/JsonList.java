/*
 * Wraps an org.json JSONArray that JsonMap.getList, JsonFactory.createList and JsonMap.putList use
 * by reference, so writes through this wrapper show in any map holding the array. Getters read
 * with opt and type checks, so a missing index or a value of another type gives the fallback.
 */
package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array.
 */
public final class JsonList
{
    /**
     * Package-private, so that JsonMap and JsonFactory reach the array directly.
     */
    @NonNull final JSONArray json;

    JsonList(@NonNull final JSONArray json)
    {
        this.json = json;
    }

    public int length()
    {
        return json.length();
    }

    @Nullable
    public String getString(final int index, @Nullable final String fallback)
    {
        // opt gives null past the end, so index 5 of a two-item list returns the fallback.
        final Object value = json.opt(index);
        return value instanceof String ? (String) value : fallback;
    }

    public long getLong(final int index, final long fallback)
    {
        final Object value = json.opt(index);
        // Any Number is accepted, and longValue truncates: a stored 3.9 gives 3.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    public JsonMap getMap(final int index, final boolean allowEmpty)
    {
        final Object value = json.opt(index);
        if (value instanceof JSONObject) {
            return new JsonMap((JSONObject) value);
        }
        // Without allowEmpty, a missing or non-object entry gives null.
        return allowEmpty ? JsonFactory.create() : null;
    }

    /** With allowNull, a null map is added as a JSON null; without it, it is left out. */
    public void addMap(@Nullable final JsonMap map, final boolean allowNull)
    {
        if (map != null) {
            json.put(map.json);
        } else if (allowNull) {
            json.put(JSONObject.NULL);
        }
    }

    public void addString(@Nullable final String value)
    {
        // A null string is stored as JSON null, so later positions keep their indexes.
        json.put(value == null ? JSONObject.NULL : value);
    }

    @NonNull
    @Override
    public String toString()
    {
        return json.toString();
    }
}
