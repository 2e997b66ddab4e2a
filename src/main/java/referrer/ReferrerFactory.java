/*
 * The two builders share one base map: the attempt count, the duration in seconds, the status key
 * and the current timestamp. build always marks the status Ok and adds the referrer fields.
 * buildFailed keeps only the base with the status it is given.
 */
package referrer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import json.JsonMap;

import util.TimeFormat;

/**
 * Builds the install referrer record of a finished gather: its attempts, how long it took in
 * seconds, its status and, when read, the referrer details.
 */
public final class ReferrerFactory
{
    private ReferrerFactory()
    {
    }

    @NonNull
    public static ReferrerInfo build(final int attempts, final long elapsedMillis, @Nullable final String referrer,
                                     final long installBeginSeconds, final long installBeginServerSeconds,
                                     final long clickSeconds, final long clickServerSeconds,
                                     final boolean instant, @Nullable final String installVersion)
    {
        // The status here is always Ok, because a failed gather goes through buildFailed instead.
        final JsonMap json = create(attempts, elapsedMillis, ReferrerStatus.Ok);
        json.setString("referrer", referrer);
        // The four time fields are stored exactly as given, in whole seconds, while duration below
        // is a double.
        json.setLong("install_begin_time", installBeginSeconds);
        json.setLong("install_begin_server_time", installBeginServerSeconds);
        json.setLong("referrer_click_time", clickSeconds);
        json.setLong("referrer_click_server_time", clickServerSeconds);
        json.setBoolean("google_play_instant", instant);
        json.setString("install_version", installVersion);
        return new ReferrerInfo(json);
    }

    @NonNull
    public static ReferrerInfo buildFailed(final int attempts, final long elapsedMillis, @NonNull final ReferrerStatus status)
    {
        return new ReferrerInfo(create(attempts, elapsedMillis, status));
    }

    private static JsonMap create(final int attempts, final long elapsedMillis, final ReferrerStatus status)
    {
        final JsonMap json = JsonFactory.create();
        json.setLong("attempt_count", attempts);
        // The elapsed milliseconds are stored as a fractional number of seconds, converted by
        // TimeFormat.millisToSeconds.
        json.setDouble("duration", TimeFormat.millisToSeconds(elapsedMillis));
        json.setString("status", status.key);
        // The timestamp records when this record is built, in milliseconds, not when the gather
        // started.
        json.setLong("timestamp", TimeFormat.currentTimeMillis());
        return json;
    }
}
