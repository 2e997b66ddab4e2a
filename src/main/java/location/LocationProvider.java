package location;

import androidx.annotation.Nullable;

public final class LocationProvider
{
    private LocationProvider()
    {
    }

    /**
     * The SDK declares no location permission (BuildConfig.SDK_PERMISSIONS), so it gathers no
     * location: there is never a fix to give.
     */
    @Nullable
    public static Location get()
    {
        return null;
    }
}
