package loglevel;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The host-facing log levels, each bound to an Android log priority.
 */
public enum LogLevel
{
    NONE(Log.ASSERT + 1, "none"),
    ERROR(Log.ERROR, "error"),
    WARN(Log.WARN, "warn"),
    INFO(Log.INFO, "info"),
    DEBUG(Log.DEBUG, "debug"),
    TRACE(Log.VERBOSE, "trace");

    private final int value;
    @NonNull private final String name;

    LogLevel(final int value, @NonNull final String name)
    {
        this.value = value;
        this.name = name;
    }

    public int getValue()
    {
        return value;
    }

    /** The level whose priority is the given one, else the nearest quieter one. */
    @NonNull
    public static LogLevel fromValue(final int value)
    {
        for (final LogLevel level : values()) {
            if (value >= level.value) {
                return level;
            }
        }
        return TRACE;
    }

    /** Null for a name that is no level. */
    @Nullable
    public static LogLevel fromString(@Nullable final String name)
    {
        for (final LogLevel level : values()) {
            if (level.name.equalsIgnoreCase(name)) {
                return level;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public String toString()
    {
        return name;
    }
}
