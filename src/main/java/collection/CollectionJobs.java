/*
 * Each factory method builds a CollectionJob that pairs a device-parameter key with a lambda
 * reading one value. The sources are Build, the package manager, the locale, the time zone or the
 * display metrics. ALL is computed when the class loads, by creating every job once and keeping
 * only its name. A lambda that throws, such as a failed package lookup, is left to the job's
 * catch.
 */
package collection;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import app.job.JobFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The data points collected at each start, one job each.
 */
public final class CollectionJobs
{
    /** The names of the collection jobs, in order. */
    public static final List<String> ALL = names(model(), manufacturer(), brand(),
            osVersion(), apiLevel(), packageName(), appVersion(), appVersionCode(),
            appName(), language(), country(), timezone(), screenWidth(),
            screenHeight(), screenDpi(), installer(), firstInstallTime());

    private CollectionJobs()
    {
    }

    /**
     * Keeps the argument order, so ALL lists names in the order written above.
     */
    private static List<String> names(final JobFactory... jobs)
    {
        final List<String> names = new ArrayList<>();
        for (final JobFactory job : jobs) {
            names.add(job.getName());
        }
        return names;
    }

    /**
     * Looks up the app's own package with no extra flags; a lookup failure is thrown to the job.
     */
    private static PackageInfo packageInfo(@NonNull final android.content.Context context) throws Exception
    {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * Metrics of the app's resources, read fresh on each call.
     */
    private static DisplayMetrics display(@NonNull final android.content.Context context)
    {
        return context.getResources().getDisplayMetrics();
    }

    public static JobFactory model() { return new CollectionJob("model", c -> Build.MODEL); }
    public static JobFactory manufacturer() { return new CollectionJob("manufacturer", c -> Build.MANUFACTURER); }
    public static JobFactory brand() { return new CollectionJob("brand", c -> Build.BRAND); }
    /**
     * A release of 14 gives "Android 14".
     */
    public static JobFactory osVersion() { return new CollectionJob("os_version", c -> "Android " + Build.VERSION.RELEASE); }
    /**
     * Stored as a number, not text.
     */
    public static JobFactory apiLevel() { return new CollectionJob("api_level", c -> Build.VERSION.SDK_INT); }
    public static JobFactory packageName() { return new CollectionJob("package", c -> c.getPackageName()); }
    public static JobFactory appVersion() { return new CollectionJob("app_version", c -> packageInfo(c).versionName); }
    public static JobFactory appVersionCode() { return new CollectionJob("app_version_code", c -> packageInfo(c).getLongVersionCode()); }
    /**
     * The label is a CharSequence, turned into a String here.
     */
    public static JobFactory appName() { return new CollectionJob("app_name", c -> String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()))); }
    /**
     * Language and country may be empty strings when the default locale lacks them.
     */
    public static JobFactory language() { return new CollectionJob("language", c -> Locale.getDefault().getLanguage()); }
    public static JobFactory country() { return new CollectionJob("country", c -> Locale.getDefault().getCountry()); }
    public static JobFactory timezone() { return new CollectionJob("timezone", c -> TimeZone.getDefault().getID()); }
    /**
     * Width and height follow the orientation at the time of collection, so a rotated screen swaps
     * them.
     */
    public static JobFactory screenWidth() { return new CollectionJob("screen_width", c -> display(c).widthPixels); }
    public static JobFactory screenHeight() { return new CollectionJob("screen_height", c -> display(c).heightPixels); }
    public static JobFactory screenDpi() { return new CollectionJob("screen_dpi", c -> display(c).densityDpi); }
    /**
     * A null installer removes the key instead of storing a value.
     */
    public static JobFactory installer() { return new CollectionJob("installer", c -> c.getPackageManager().getInstallerPackageName(c.getPackageName())); }
    /**
     * Milliseconds since the epoch, as the package manager reports them.
     */
    public static JobFactory firstInstallTime() { return new CollectionJob("first_install_time", c -> packageInfo(c).firstInstallTime); }
}
