package app.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
            final Gson context,
            final TypeToken typeToken);
    
}
