package u1;

import com.kochava.core.log.internal.ClassLoggerApi;

import logging.LoggerFactory;

/**
 * Tells which of the libraries the Google module uses are in the app, by their classes.
 */
public final class a_2
{
    private static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Google", "Dependencies");

    private a_2()
    {
    }

    /** Play Install Referrer. */
    public static boolean b()
    {
        return isPresent("com.android.installreferrer.api.InstallReferrerClient");
    }

    /** Play services App Set. */
    public static boolean c()
    {
        return isPresent("com.google.android.gms.appset.AppSet");
    }

    public static void d()
    {
        logger.l("Play Install Referrer library is missing, the install referrer is not collected");
    }

    public static void e()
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
