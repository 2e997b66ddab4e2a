package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and parses JSON objects and lists.
 */
public final class JsonFactory
{
    private JsonFactory()
    {
    }

    @NonNull
    public static JsonMap create()
    {
        return new JsonMap(new JSONObject());
    }

    @NonNull
    public static JsonList createList()
    {
        return new JsonList(new JSONArray());
    }

    /**
     * Parses JSON object text. With allowEmpty, text that is no object gives an empty map;
     * without it, an IllegalArgumentException.
     */
    @NonNull
    public static JsonMap parseMap(@Nullable final String text, final boolean allowEmpty)
    {
        try {
            return new JsonMap(new JSONObject(text == null ? "" : text));
        } catch (final JSONException e) {
            if (allowEmpty) {
                return create();
            }
            throw new IllegalArgumentException("Not a JSON object", e);
        }
    }

    /** Wraps a map, list or plain value as a ParamValue. */
    @NonNull
    public static ParamValue toValue(@Nullable final Object value)
    {
        if (value instanceof JsonMap) {
            return new ParamValue(((JsonMap) value).json);
        }
        if (value instanceof JsonList) {
            return new ParamValue(((JsonList) value).json);
        }
        if (value instanceof ParamValue) {
            return (ParamValue) value;
        }
        return new ParamValue(value);
    }

    /** A deep copy of the object, or an empty map for null. */
    @NonNull
    public static JsonMap copyObject(@Nullable final JSONObject json)
    {
        return json == null ? create() : parseMap(json.toString(), true);
    }
}
