package app.json;

import app.json.reflect.TypeToken;

/**
 * A factory for providing an object of type JsonAdapter for a given type.
 */
public interface JsonAdapterFactory
{
    
    /**
     * Creates a JsonAdapter for the given type.
     *
     * @param context   The JSON context.
     * @param typeToken Type of the adapter.
     * @return A JsonAdapter for the given type.
     */
    JsonAdapter create(
            final JsonContext context,
            final TypeToken typeToken);
    
}
