package privacy;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The registered privacy profiles and which are enabled.
 */
public final class PrivacyProfileManager
{
    private final Map<String, PrivacyProfile> profiles = new HashMap<>();
    private final Set<String> enabled = new HashSet<>();

    /** Registers (or replaces) a profile; enabled if it says so. */
    public synchronized void register(@NonNull final PrivacyProfile profile)
    {
        profiles.put(profile.name, profile);
        if (profile.enabled) {
            enabled.add(profile.name);
        }
    }

    public synchronized boolean isProfileEnabled(@NonNull final String name)
    {
        return enabled.contains(name);
    }

    public synchronized void setProfileEnabled(@NonNull final String name, final boolean isEnabled)
    {
        if (isEnabled) {
            enabled.add(name);
        } else {
            enabled.remove(name);
        }
    }
}
