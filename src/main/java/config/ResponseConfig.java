package config;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * The config's section for the install referrer: whether to read it, how often to try again
 * after a failed attempt, the wait between attempts and the time one attempt may take.
 */
public final class ResponseConfig
{
    @NonNull private final JsonMap json;

    public ResponseConfig(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    public boolean isEnabled()
    {
        return json.getBoolean("enabled", true);
    }

    /** Attempts beyond the first. */
    public int getRetries()
    {
        return json.getLong("retries", 2L).intValue();
    }

    public long getRetryWait()
    {
        return json.getLong("retry_wait_millis", 1000L);
    }

    public long getTimeout()
    {
        return json.getLong("timeout_millis", 10000L);
    }
}
