package privacy;

import androidx.annotation.NonNull;

import json.JsonMap;

import java.util.Arrays;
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

    /** True while an enabled profile holds back this kind of payload. */
    public synchronized boolean isPayloadBlocked(@NonNull final String payloadKey)
    {
        for (final String name : enabled) {
            final PrivacyProfile profile = profiles.get(name);
            if (profile != null && Arrays.asList(profile.payloads).contains(payloadKey)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the keys the enabled profiles name from the data and from the maps in it. */
    public synchronized void removeBlockedKeys(@NonNull final JsonMap data)
    {
        for (final String name : enabled) {
            final PrivacyProfile profile = profiles.get(name);
            for (final String key : profile != null ? profile.keys : new String[0]) {
                remove(data, key);
            }
        }
    }

    private static void remove(@NonNull final JsonMap data, @NonNull final String key)
    {
        data.remove(key);
        for (final String name : data.keys()) {
            final JsonMap inner = data.getMap(name, false);
            if (inner != null) {
                remove(inner, key);
            }
        }
    }
}
