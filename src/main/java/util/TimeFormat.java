/*
 * Static clock readings and conversions between milliseconds and seconds, so callers such as the
 * storage expiry read wall time through one place.
 */
package util;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static long uptimeMillis()
    {
        // Time since boot, counting deep sleep, so it never jumps when the user changes the wall
        // clock.
        return SystemClock.elapsedRealtime();
    }

    public static long secondsToMillis(final double seconds)
    {
        return Math.round(seconds * 1000d);
    }

    public static double millisToSeconds(final long millis)
    {
        return millis / 1000d;
    }

    /** Unix time in whole seconds. */
    public static long toSeconds(final long timeMillis)
    {
        // Integer division truncates toward zero, so 1999 gives 1 and -1500 gives -1.
        return timeMillis / 1000L;
    }

    /** A time in seconds with millisecond precision, for logs. */
    public static double timestampToSeconds(final long timeMillis)
    {
        return timeMillis / 1000d;
    }

    @NonNull
    public static String formatSeconds(final long millis)
    {
        return String.format(Locale.US, "%.3f", millis / 1000d);
    }
}
