/*
 * Holds an install's attribution answer: the attribution map, whether it is available, whether
 * this was the first install, and when it was retrieved in milliseconds. fromJson reads the same
 * four keys that toJson writes, so toJson's output read back through fromJson gives the same
 * values.
 */
package app.attribution;

import androidx.annotation.NonNull;

import json.JsonFactory;
import json.JsonMap;

/**
 * The install's attribution as the server answered it; not available until retrieved.
 */
public final class InstallAttribution
{
    @NonNull private final JsonMap attribution;
    private final boolean available;
    private final boolean firstInstall;
    /**
     * Has no getter; it leaves the object only through toJson.
     */
    private final long retrievedTimeMillis;

    public InstallAttribution(@NonNull final JsonMap attribution, final boolean available, final boolean firstInstall,
                              final long retrievedTimeMillis)
    {
        this.attribution = attribution;
        this.available = available;
        this.firstInstall = firstInstall;
        this.retrievedTimeMillis = retrievedTimeMillis;
    }

    @NonNull
    public static InstallAttribution fromJson(@NonNull final JsonMap json)
    {
        // Missing keys fall back to false for both flags and 0 for the time, so a bare object
        // gives an unavailable, not-first attribution.
        return new InstallAttribution(json.getMap("attribution", true), json.getBoolean("available", false),
                json.getBoolean("first_install", false), json.getLong("retrieved_time", 0L));
    }

    public boolean isAvailable()
    {
        return available;
    }

    public boolean isFirstInstall()
    {
        return firstInstall;
    }

    @NonNull
    public JsonMap getAttribution()
    {
        return attribution;
    }

    @NonNull
    public JsonMap toJson()
    {
        final JsonMap json = JsonFactory.create();
        json.setMap("attribution", attribution);
        json.setBoolean("available", available);
        json.setBoolean("first_install", firstInstall);
        json.setLong("retrieved_time", retrievedTimeMillis);
        return json;
    }
}
