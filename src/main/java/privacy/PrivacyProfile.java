package privacy;

import androidx.annotation.NonNull;

/**
 * A named privacy profile: the payload kinds it holds back and the data keys it removes while
 * enabled.
 */
public final class PrivacyProfile
{
    @NonNull public final String name;
    public final boolean enabled;
    @NonNull public final String[] payloads;
    @NonNull public final String[] keys;

    private PrivacyProfile(@NonNull final String name, final boolean enabled, @NonNull final String[] payloads, @NonNull final String[] keys)
    {
        this.name = name;
        this.enabled = enabled;
        this.payloads = payloads;
        this.keys = keys;
    }

    @NonNull
    public static PrivacyProfile create(@NonNull final String name, final boolean enabled, @NonNull final String[] payloads,
                                        @NonNull final String[] keys)
    {
        return new PrivacyProfile(name, enabled, payloads, keys);
    }
}
