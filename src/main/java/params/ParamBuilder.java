package params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import json.JsonMap;

/**
 * Collects the extra parameters of a payload: the primary ones the SDK puts itself, the secondary
 * ones the config's origin gives.
 */
public final class ParamBuilder
{
    private final JsonMap primary = JsonFactory.create();
    private JsonMap secondary = JsonFactory.create();

    public void setOrigin(@NonNull final JsonMap origin)
    {
        secondary = origin.copy();
    }

    public void put(@NonNull final String key, @Nullable final Object value)
    {
        primary.setValue(key, JsonFactory.toValue(value));
    }

    @NonNull
    public JsonMap getPrimary()
    {
        return primary;
    }

    @NonNull
    public JsonMap getSecondary()
    {
        return secondary;
    }
}
