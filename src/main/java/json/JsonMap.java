/*
 * Wraps an org.json JSONObject with typed getters and setters that do not throw. Getters use opt
 * plus a type check, so a missing key or a value of another type gives the fallback, and every
 * setter goes through put, which catches JSONException. Maps and lists returned by getMap and
 * getList wrap the nested object itself, so edits to them write into this map. copy() instead
 * round-trips through the text for an independent copy, while merge shares nested values.
 */
package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON object. Getters take a default (or, for maps and lists, whether to give an empty one
 * instead of null); toString() gives the JSON text that JsonFactory.parseMap reads back.
 */
public final class JsonMap
{
    /**
     * toJsonObject returns this same object, so edits made through it show here.
     */
    @NonNull final JSONObject json;

    JsonMap(@NonNull final JSONObject json)
    {
        this.json = json;
    }

    @NonNull
    public JSONObject toJsonObject()
    {
        return json;
    }

    public int length()
    {
        return json.length();
    }

    public boolean has(@NonNull final String key)
    {
        return json.has(key);
    }

    @NonNull
    public List<String> keys()
    {
        // Collected into a new list, so keys can be removed while walking the result without
        // disturbing the iterator.
        final List<String> keys = new ArrayList<>();
        for (final Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    public void remove(@NonNull final String key)
    {
        json.remove(key);
    }

    @Nullable
    public String getString(@NonNull final String key, @Nullable final String fallback)
    {
        final Object value = json.opt(key);
        // There is no conversion: a stored number 5 gives the fallback, not "5".
        return value instanceof String ? (String) value : fallback;
    }

    @Nullable
    public Boolean getBoolean(@NonNull final String key, @Nullable final Boolean fallback)
    {
        final Object value = json.opt(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    @Nullable
    public Double getDouble(@NonNull final String key, @Nullable final Double fallback)
    {
        final Object value = json.opt(key);
        // Any Number is accepted, so a stored long 3 gives 3.0.
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : fallback;
    }

    @Nullable
    public Long getLong(@NonNull final String key, @Nullable final Long fallback)
    {
        final Object value = json.opt(key);
        // longValue truncates: a stored 2.7 gives 2.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : fallback;
    }

    /** With allowEmpty, a missing or non-object value gives an empty map instead of null. */
    public JsonMap getMap(@NonNull final String key, final boolean allowEmpty)
    {
        final Object value = json.opt(key);
        if (value instanceof JSONObject) {
            return new JsonMap((JSONObject) value);
        }
        return allowEmpty ? JsonFactory.create() : null;
    }

    public JsonList getList(@NonNull final String key, final boolean allowEmpty)
    {
        final Object value = json.opt(key);
        if (value instanceof JSONArray) {
            return new JsonList((JSONArray) value);
        }
        return allowEmpty ? JsonFactory.createList() : null;
    }

    /** With allowEmpty, a missing value gives a JSON null value instead of null. */
    public ParamValue getValue(@NonNull final String key, final boolean allowEmpty)
    {
        final Object value = json.opt(key);
        // opt gives null only for a missing key; a stored JSON null is JSONObject.NULL and is
        // wrapped as a ParamValue whose isNull is true.
        if (value == null) {
            return allowEmpty ? new ParamValue(JSONObject.NULL) : null;
        }
        return new ParamValue(value);
    }

    public void setValue(@NonNull final String key, @Nullable final ParamValue value)
    {
        // A null ParamValue reaches put as null, and org.json's put removes the key for a null
        // value.
        put(key, value == null ? null : value.value);
    }

    public void setString(@NonNull final String key, @Nullable final String value)
    {
        // A null string likewise removes the key instead of storing JSON null.
        put(key, value);
    }

    public void setBoolean(@NonNull final String key, final boolean value)
    {
        put(key, value);
    }

    public void setLong(@NonNull final String key, final long value)
    {
        put(key, value);
    }

    public void setDouble(@NonNull final String key, final double value)
    {
        // A NaN or infinite double is refused by org.json, so the earlier value for the key, if
        // any, stays.
        put(key, value);
    }

    public void setMap(@NonNull final String key, @Nullable final JsonMap value)
    {
        put(key, value == null ? null : value.json);
    }

    public void putList(@NonNull final String key, @Nullable final JsonList value)
    {
        put(key, value == null ? null : value.json);
    }

    /** Copies every entry of the other map over this one. */
    public void merge(@NonNull final JsonMap other)
    {
        for (final String key : other.keys()) {
            // Shallow copy: nested objects are shared with the other map, and a key present in
            // both takes the other map's value.
            put(key, other.json.opt(key));
        }
    }

    @NonNull
    public JsonMap copy()
    {
        // Serializing and parsing gives a deep copy; if the text failed to parse, allowEmpty would
        // give an empty map.
        return JsonFactory.parseMap(toString(), true);
    }

    private void put(final String key, final Object value)
    {
        try {
            json.put(key, value);
        } catch (final JSONException e) {
            // Only a non-finite double is refused; it is left out.
        }
    }

    @NonNull
    @Override
    public String toString()
    {
        return json.toString();
    }
}
