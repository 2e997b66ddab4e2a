package app.util;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.StringUtils;

public final class ObjectUtil
{
    private ObjectUtil()
    {
    }

    /** The device id as sent in links: its type and value joined by "-", or the value alone. */
    @NonNull
    public static String buildDeviceId(@NonNull final String value, @Nullable final String type)
    {
        return StringUtils.isNullOrEmpty(type) ? value : type + "-" + value;
    }

    @NonNull
    public static Uri parseUri(@Nullable final String value, @NonNull final Uri fallback)
    {
        return StringUtils.isBlank(value) ? fallback : Uri.parse(value);
    }

    /** True or false for "true" / "false" (any case), else null. */
    @Nullable
    public static Boolean parseBoolean(@Nullable final String value)
    {
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        return null;
    }
}
