/*
 * Holds one value in the form org.json stores it, with Java null turned into JSONObject.NULL, so
 * the field is never null. The as-getters never throw: a value of another type gives "", 0 or
 * false.
 */
package json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * One JSON value: a string, number, boolean, object, array or null.
 */
public final class ParamValue
{
    @NonNull final Object value;

    ParamValue(@Nullable final Object value)
    {
        // Normalizing null here lets isNull test only against JSONObject.NULL.
        this.value = value == null ? JSONObject.NULL : value;
    }

    public boolean isString()
    {
        return value instanceof String;
    }

    public boolean isNumber()
    {
        return value instanceof Number;
    }

    public boolean isBoolean()
    {
        return value instanceof Boolean;
    }

    public boolean isNull()
    {
        return value == JSONObject.NULL;
    }

    @NonNull
    public String asString()
    {
        // JSON null gives "" here, while toString gives "null"; a number such as 5L gives "5".
        return isNull() ? "" : String.valueOf(value);
    }

    public double asDouble()
    {
        return isNumber() ? ((Number) value).doubleValue() : 0d;
    }

    public boolean asBoolean()
    {
        // Only a real Boolean counts, so the string "true" gives false.
        return isBoolean() && (Boolean) value;
    }

    @NonNull
    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
