/*
 * Public factories for ParamValue, whose constructor is package-private, so code outside json
 * builds single values here. A NaN or infinite double is wrapped as given and is dropped only when
 * set into a JsonMap.
 */
package json;

import androidx.annotation.NonNull;

/**
 * Builds single JSON values.
 */
public final class JsonValue
{
    private JsonValue()
    {
    }

    @NonNull
    public static ParamValue fromString(@NonNull final String value)
    {
        return new ParamValue(value);
    }

    @NonNull
    public static ParamValue fromBoolean(final boolean value)
    {
        return new ParamValue(value);
    }

    @NonNull
    public static ParamValue fromDouble(final double value)
    {
        return new ParamValue(value);
    }
}
