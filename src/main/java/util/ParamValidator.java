package util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;

import java.util.Arrays;

/**
 * Checks host-given parameters. A refused value is logged against its API and parameter and
 * returned as null. Without allowNull a null is refused and logged as an error; with it, a null
 * passes silently.
 */
public final class ParamValidator
{
    private ParamValidator()
    {
    }

    /** A string is refused when empty, or longer than maxLength (a maxLength below 0 is no limit). */
    @Nullable
    public static String validateString(@Nullable final String value, final int maxLength, final boolean allowNull,
                                        @NonNull final ClassLoggerApi logger, @NonNull final String api, @NonNull final String param)
    {
        if (value == null) {
            if (!allowNull) {
                logger.g(api, param, "null");
            }
            return null;
        }
        if (value.isEmpty()) {
            logger.f(api, param, "empty");
            return null;
        }
        if (maxLength >= 0 && value.length() > maxLength) {
            logger.f(api, param, "longer than " + maxLength + " characters");
            return null;
        }
        return value;
    }

    @Nullable
    public static Boolean validateBoolean(@Nullable final Boolean value, final boolean allowNull,
                                          @NonNull final ClassLoggerApi logger, @NonNull final String api, @NonNull final String param)
    {
        if (value == null && !allowNull) {
            logger.g(api, param, "null");
        }
        return value;
    }

    /** NaN and infinities are refused. */
    @Nullable
    public static Double validateDouble(@Nullable final Double value, final boolean allowNull,
                                        @NonNull final ClassLoggerApi logger, @NonNull final String api, @NonNull final String param)
    {
        if (value == null) {
            if (!allowNull) {
                logger.g(api, param, "null");
            }
            return null;
        }
        if (value.isNaN() || value.isInfinite()) {
            logger.f(api, param, "not a finite number");
            return null;
        }
        return value;
    }

    /**
     * An array is refused when longer than maxCount (below 0 is no limit); its elements are checked
     * as strings of maxElementLength, and a refused element refuses the array unless
     * allowNullElement, which drops it instead.
     */
    @Nullable
    public static String[] validateStringArray(@Nullable final String[] values, final int maxCount, final boolean allowNull,
                                               final int maxElementLength, final boolean allowNullElement,
                                               @NonNull final ClassLoggerApi logger, @NonNull final String api, @NonNull final String param)
    {
        if (values == null) {
            if (!allowNull) {
                logger.g(api, param, "null");
            }
            return null;
        }
        if (maxCount >= 0 && values.length > maxCount) {
            logger.f(api, param, "more than " + maxCount + " elements");
            return null;
        }
        final String[] clean = new String[values.length];
        int count = 0;
        for (final String value : values) {
            final String element = validateString(value, maxElementLength, allowNullElement, logger, api, param);
            if (element == null) {
                if (!allowNullElement) {
                    return null;
                }
                continue;
            }
            clean[count++] = element;
        }
        return Arrays.copyOf(clean, count);
    }
}
