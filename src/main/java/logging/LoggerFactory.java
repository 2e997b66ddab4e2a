/*
 * One shared instance holds a volatile level that every logger it builds reads on each call, so
 * setLogLevel takes effect at once for loggers that already exist. Each ClassLogger keeps only its
 * tag and checks isLoggable before Log.println. Its one-letter methods each map to a fixed
 * priority and message format.
 */
package logging;

import android.util.Log;

import androidx.annotation.NonNull;

import com.kochava.core.log.internal.ClassLoggerApi;

/**
 * Builds the SDK's class loggers and holds the one log level they all obey. Messages go to logcat
 * under the tag "KVA/&lt;module&gt;/&lt;class&gt;" when their priority reaches the level.
 */
public final class LoggerFactory
{
    public static final int DEFAULT_LEVEL = Log.INFO;

    private static final LoggerFactory instance = new LoggerFactory();

    /**
     * Volatile, so a level set on one thread is seen by loggers running on others.
     */
    private volatile int logLevel = DEFAULT_LEVEL;

    @NonNull
    public static LoggerFactory getInstance()
    {
        return instance;
    }

    @NonNull
    public ClassLoggerApi buildClassLogger(@NonNull final String module, @NonNull final String cls)
    {
        // Example: module "Base" and class "Session" give the tag "KVA/Base/Session".
        return new ClassLogger("KVA/" + module + "/" + cls);
    }

    public int getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(final int level)
    {
        logLevel = level;
    }

    public void reset()
    {
        logLevel = DEFAULT_LEVEL;
    }

    public boolean isLoggable(final int priority)
    {
        // Android priorities rise from VERBOSE (2) to ASSERT (7); at the default INFO (4), DEBUG
        // and VERBOSE are dropped while WARN and ERROR pass.
        return priority >= logLevel;
    }

    @NonNull
    public static String describeThrowable(final Throwable throwable)
    {
        // A null throwable gives "null"; a null message gives "IOException: null".
        return throwable == null ? "null" : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }

    /**
     * Non-static, so that log reaches the outer instance's current level.
     */
    private final class ClassLogger implements ClassLoggerApi
    {
        private final String tag;

        ClassLogger(final String tag)
        {
            this.tag = tag;
        }

        private void log(final int priority, final Object message)
        {
            if (isLoggable(priority)) {
                Log.println(priority, tag, String.valueOf(message));
            }
        }

        /**
         * a and i both log at INFO; b and c both log at DEBUG.
         */
        @Override public void a(final Object message) { log(Log.INFO, message); }
        @Override public void b(final Object message) { log(Log.DEBUG, message); }
        @Override public void c(final Object message) { log(Log.DEBUG, message); }
        @Override public void d(final String api, final Throwable t) { log(Log.ERROR, api + ": " + describeThrowable(t)); }
        /**
         * Example: f("start", "key", null) logs "start: invalid key" at WARN; g writes the same
         * text at ERROR.
         */
        @Override public void f(final String api, final String param, final String detail) { log(Log.WARN, api + ": invalid " + param + (detail != null ? ", " + detail : "")); }
        @Override public void g(final String api, final String param, final String detail) { log(Log.ERROR, api + ": invalid " + param + (detail != null ? ", " + detail : "")); }
        @Override public void h(final String api, final Throwable t) { log(Log.WARN, api + ": " + describeThrowable(t)); }
        @Override public void i(final Object message) { log(Log.INFO, message); }
        @Override public void k(final String api, final String message) { log(Log.WARN, api + ": " + message); }
        @Override public void l(final Object message) { log(Log.WARN, message); }
        @Override public void m(final Object message) { log(Log.VERBOSE, message); }
    }
}
