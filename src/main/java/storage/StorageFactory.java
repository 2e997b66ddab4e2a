/*
 * Builds a Storage over the app-private SharedPreferences file with the given name, a new object
 * on each call.
 */
package storage;

import android.content.Context;

import androidx.annotation.NonNull;

import core.MeasurementCore;

public final class StorageFactory
{
    private StorageFactory()
    {
    }

    @NonNull
    public static Storage create(@NonNull final Context context, @NonNull final MeasurementCore core, @NonNull final String name)
    {
        return new Storage(context, name);
    }
}
