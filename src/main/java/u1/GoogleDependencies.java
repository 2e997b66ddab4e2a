package u1;

import com.kochava.core.log.internal.ClassLoggerApi;

import logging.LoggerFactory;

/**
 * Tells which of the libraries the Google module uses are in the app, by their classes.
 */
public final class GoogleDependencies
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Google", "Dependencies");

    private GoogleDependencies()
    {
    }

    /** Play Install Referrer. */
    public static boolean isInstallReferrerPresent()
    {
        return isPresent("com.android.installreferrer.api.InstallReferrerClient");
    }

    /** Play services App Set. */
    public static boolean isAppSetPresent()
    {
        return isPresent("com.google.android.gms.appset.AppSet");
    }

    public static void logInstallReferrerMissing()
    {
        logger.l("Play Install Referrer library is missing, the install referrer is not collected");
    }

    public static void logAppSetMissing()
    {
        logger.l("Play services App Set library is missing, the app set id is not collected");
    }

    static boolean isPresent(final String className)
    {
        try {
            Class.forName(className);
            return true;
        } catch (final Throwable e) {
            return false;
        }
    }
}
