package app.payload;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Steps around loading the profile.
 */
public final class ProfileSetup
{
    private ProfileSetup()
    {
    }

    /** Runs before the stores open. This profile version has no older layout to convert. */
    public static void prepare(@NonNull final Context context)
    {
    }

    /** For an installed device: counts this launch and stamps its time. */
    public static void startSync(@NonNull final Context context, final long startTime,
                                 @NonNull final IdentityState identity, @NonNull final InstallState install)
    {
        identity.setLaunchCount(identity.getLaunchCount() + 1);
        identity.setLaunchTime(startTime);
        install.setInstallCount(install.getInstallCount() + 1);
    }
}
