package app.json;

import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonWriter;

/**
 * Converts Java objects to their JSON representation.
 */
public abstract class JsonAdapter
{
    
    //
    // JsonAdapter
    //
    
    /**
     * Make this JsonAdapter null tolerant.
     *
     * @return This JsonAdapter made null tolerant.
     */
    public final JsonAdapter nullSafe()
    {
        return new JsonAdapter()
        {
            //
            // JsonAdapter
            //
            
            /**
             * {@inheritDoc}
             */
            @Override
            public void write(final JsonWriter writer, final Object value)
                    throws IOException
            {
                if (value == null) {
                    writer.nullValue();
                } else {
                    JsonAdapter.this.write(writer, value);
                }
            }
        };
    }
    
    /**
     * Converts value to a JSON tree.
     *
     * @param value The value to be converted to JSON.
     * @return The JSON element representing the converted value.
     */
    public final JsonElement toJsonTree(final Object value)
    {
        try {
            final JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            return jsonWriter.get();
        } catch (final IOException e) {
            throw new JsonIOException(e);
        }
    }
    
    /**
     * Writes value to out as JSON.
     *
     * @param out   The destination out.
     * @param value The value to be converted to JSON.
     * @throws IOException Encountered problem writing JSON.
     */
    public abstract void write(JsonWriter out, Object value)
            throws IOException;
    
}
