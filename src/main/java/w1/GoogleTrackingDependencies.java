/*
 * Probes whether the advertising id library is present by loading its class by name, and logs a
 * fixed message for when it is not.
 */
package w1;

import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.measurement.googletracking.BuildConfig;

import logging.LoggerFactory;

import org.json.JSONArray;

/**
 * Tells whether the advertising id library the Google Tracking module depends on
 * (BuildConfig.SDK_DEPENDENCIES) is in the app.
 */
public final class GoogleTrackingDependencies
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("GoogleTracking", "Dependencies");

    private GoogleTrackingDependencies()
    {
    }

    public static boolean isAdvertisingIdPresent()
    {
        try {
            // Parses the build's dependency list as a JSON array and loads the class named by the
            // first entry's "path". Bad JSON, an empty array, a missing key or an unknown class
            // all throw and give false.
            Class.forName(new JSONArray(BuildConfig.SDK_DEPENDENCIES).getJSONObject(0).getString("path"));
            return true;
        } catch (final Throwable e) {
            return false;
        }
    }

    public static void logAdvertisingIdMissing()
    {
        logger.l("Google advertising id library is missing, the advertising id is not collected");
    }
}
