package json;

import androidx.annotation.NonNull;

/**
 * Install data kept as JSON with the time it was gathered under "timestamp".
 */
public abstract class TimestampedJson
{
    @NonNull protected final JsonMap json;

    protected TimestampedJson(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    /** Valid when it holds data beyond its timestamp. */
    public boolean isValid()
    {
        return json.length() > (json.has("timestamp") ? 1 : 0);
    }

    public long getTimestamp()
    {
        return json.getLong("timestamp", 0L);
    }

    @NonNull
    public JsonMap toJson()
    {
        return json;
    }
}
