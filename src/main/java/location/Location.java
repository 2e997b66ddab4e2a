/*
 * An immutable location fix made of latitude, longitude and a time in milliseconds. It converts to
 * and from a JsonMap using the keys "latitude", "longitude" and "time".
 */
package location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import json.JsonMap;

/**
 * A device location fix.
 */
public final class Location
{
    public final double latitude;
    public final double longitude;
    public final long timeMillis;

    public Location(final double latitude, final double longitude, final long timeMillis)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeMillis = timeMillis;
    }

    @Nullable
    public static Location fromJson(@Nullable final JsonMap json)
    {
        // The presence of "latitude" alone decides; a missing longitude or time defaults to 0.
        if (json == null || !json.has("latitude")) {
            return null;
        }
        return new Location(json.getDouble("latitude", 0d), json.getDouble("longitude", 0d), json.getLong("time", 0L));
    }

    @NonNull
    public JsonMap toJson()
    {
        final JsonMap json = JsonFactory.create();
        // A non-finite latitude is dropped by JsonMap's put, so fromJson on the result gives null.
        json.setDouble("latitude", latitude);
        json.setDouble("longitude", longitude);
        json.setLong("time", timeMillis);
        return json;
    }
}
