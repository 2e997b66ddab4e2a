package privacy;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Which privacy profiles are enabled.
 */
public final class PrivacyProfileManager
{
    private final Set<String> enabled = new HashSet<>();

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
