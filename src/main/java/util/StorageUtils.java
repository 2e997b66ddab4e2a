package util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import androidx.annotation.NonNull;

import java.io.File;

public final class StorageUtils
{
    /** Install data older than this is dropped when an install is reset. */
    public static final long EXPIRY_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private StorageUtils()
    {
    }

    /** The name of the process this runs in, or "" when unknown. */
    @NonNull
    public static String getProcessName(@NonNull final Context context)
    {
        if (Build.VERSION.SDK_INT >= 28) {
            final String name = Application.getProcessName();
            return name != null ? name : "";
        }
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (final ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    /** The time before which stored install data counts as expired. */
    public static long getExpiryTime(@NonNull final Context context)
    {
        return TimeFormat.currentTimeMillis() - EXPIRY_MILLIS;
    }

    /** Whether the path lies on the shared external storage. */
    public static boolean isExternal(@NonNull final String path)
    {
        return path.startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    /** Whether the path lies on the shared external storage or in one of the app's external files directories. */
    public static boolean isExternal(@NonNull final Context context, @NonNull final String path)
    {
        for (final File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && path.startsWith(dir.getPath())) {
                return true;
            }
        }
        return isExternal(path);
    }
}
