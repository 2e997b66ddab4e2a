/*
 * Builds DeeplinkData for callers outside its package, since the DeeplinkData constructor is
 * package-private.
 */
package app.deeplinkdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import json.JsonMap;

public final class DeeplinkFactory
{
    private DeeplinkFactory()
    {
    }

    /** The data's "destination", or the given path when it names none. */
    @NonNull
    public static DeeplinkData create(@Nullable final JsonMap data, @NonNull final String path)
    {
        // A null data becomes an empty map, so the result has a raw map in every case:
        // create(null, "x") has path "x", and empty() has path "".
        final JsonMap raw = data != null ? data : JsonFactory.create();
        final String destination = raw.getString("destination", "");
        return new DeeplinkData(destination.isEmpty() ? path : destination, raw);
    }

    @NonNull
    public static DeeplinkData empty()
    {
        return create(null, "");
    }
}
