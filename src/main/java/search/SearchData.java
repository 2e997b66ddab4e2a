/*
 * Wraps a search attribution map in the timestamped JSON base; fromJson maps a null input to null
 * rather than to an empty wrapper.
 */
package search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonMap;
import json.TimestampedJson;

/**
 * Search attribution data for this install.
 */
public final class SearchData extends TimestampedJson
{
    public SearchData(@NonNull final JsonMap json)
    {
        super(json);
    }

    @Nullable
    public static SearchData fromJson(@Nullable final JsonMap json)
    {
        return json == null ? null : new SearchData(json);
    }
}
