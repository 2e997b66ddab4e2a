/*
 * Converts between JsonList values and Java lists, arrays and URIs, and joins two strings. Reading
 * from a JsonList keeps only elements that read as strings; writing into one adds each element as
 * a string.
 */
package util;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import json.JsonList;

import java.util.ArrayList;
import java.util.List;

public final class ListConverter
{
    private ListConverter()
    {
    }

    /** A snapshot copy, safe to iterate while the original changes. */
    @NonNull
    public static <T> List<T> copy(@NonNull final List<T> list)
    {
        // Locks the list itself, the lock that Collections.synchronizedList uses, so the copy does
        // not interleave with writes through such a wrapper.
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** The list's strings; other elements are left out. */
    @NonNull
    public static List<String> toStringList(@NonNull final JsonList list)
    {
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            final String value = list.getString(i, null);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    @NonNull
    public static JsonList fromStringList(@NonNull final List<?> list)
    {
        final JsonList result = JsonFactory.createList();
        for (final Object value : list) {
            // Each element must be a String or null; any other type fails this cast with a
            // ClassCastException.
            result.addString((String) value);
        }
        return result;
    }

    @NonNull
    public static String[] fromJsonList(@NonNull final JsonList list)
    {
        // Goes through toStringList, so non-string elements are dropped and the array can be
        // shorter than the list.
        return toStringList(list).toArray(new String[0]);
    }

    /** The list's strings that parse as valid URIs. */
    @NonNull
    public static List<Uri> toUriList(@NonNull final JsonList list)
    {
        final List<Uri> result = new ArrayList<>();
        for (final String value : toStringList(list)) {
            final Uri uri = parseUri(value);
            if (isValidUri(uri)) {
                result.add(uri);
            }
        }
        return result;
    }

    @NonNull
    public static JsonList fromUriList(@NonNull final List<?> list)
    {
        final JsonList result = JsonFactory.createList();
        for (final Object value : list) {
            // Uses toString, so a null element throws a NullPointerException.
            result.addString(value.toString());
        }
        return result;
    }

    @Nullable
    public static Uri parseUri(@Nullable final String value)
    {
        return StringUtils.isBlank(value) ? null : Uri.parse(value);
    }

    /** A URI with a scheme and a host. */
    public static boolean isValidUri(@Nullable final Uri uri)
    {
        return uri != null && !StringUtils.isNullOrEmpty(uri.getScheme()) && !StringUtils.isNullOrEmpty(uri.getHost());
    }

    /** The two values joined by "_"; an empty one is left out. */
    @NonNull
    public static String combine(@Nullable final String first, @Nullable final String second)
    {
        // For example ("a", "b") gives "a_b", (null, "b") gives "b", ("a", "") gives "a" and
        // (null, null) gives "".
        if (StringUtils.isNullOrEmpty(first)) {
            return second == null ? "" : second;
        }
        if (StringUtils.isNullOrEmpty(second)) {
            return first;
        }
        return first + "_" + second;
    }

    @Nullable
    public static List<String> convert(@Nullable final JsonList list, @Nullable final List<String> fallback)
    {
        // A null list returns the fallback as given, even null; otherwise the fallback is ignored
        // and the result can be an empty list.
        return list == null ? fallback : toStringList(list);
    }
}
