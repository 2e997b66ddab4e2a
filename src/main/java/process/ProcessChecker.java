package process;

import android.content.Context;

import androidx.annotation.NonNull;

import util.StorageUtils;

/**
 * Tells whether the code runs in the app's primary process, the one named after its package
 * (or the name the manifest gives the application's process).
 */
public final class ProcessChecker
{
    private static final ProcessChecker instance = new ProcessChecker();

    @NonNull
    public static ProcessChecker getInstance()
    {
        return instance;
    }

    @NonNull
    public String getPrimaryProcessName(@NonNull final Context context)
    {
        final String name = context.getApplicationInfo().processName;
        return name != null ? name : context.getPackageName();
    }

    public boolean isPrimaryProcess(@NonNull final Context context)
    {
        final String current = StorageUtils.getProcessName(context);
        // An unknown process name is taken as the primary process.
        return current.isEmpty() || current.equals(getPrimaryProcessName(context));
    }
}
