/*
 * Wraps one parsed server config map and hands out small view objects over its named sections,
 * each reading its values with a default on every call rather than copying them. Each getter
 * builds a new view per call over a section of the map, while sdkConfig is given the whole
 * response. Settings nests a Privacy view, and toJson returns the wrapped map itself.
 */
package response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.PrefetchConfig;
import app.config.SdkConfig;

import config.ResponseConfig;

import json.JsonList;
import json.JsonMap;

import storage.ProfileRecord;
import storage.SharedProfile;

import java.util.List;

/**
 * The config response of the SDK's server, read through views of its sections. Every value has a
 * default, so an empty response is a valid config.
 */
public final class ProfileResponse
{
    /**
     * The same object toJson returns, so a caller that edits that map changes what every later
     * accessor reads.
     */
    @NonNull private final JsonMap json;

    public ProfileResponse(@NonNull final JsonMap json)
    {
        this.json = json;
    }

    @NonNull
    public JsonMap toJson()
    {
        return json;
    }

    /**
     * Views hold nothing beyond the section map they are given, so building a new one on each call
     * costs little and carries no state between calls.
     */
    @NonNull
    public Toggle getSessionConfig()
    {
        return new Toggle(json.getMap("sessions", true));
    }

    @NonNull
    public Toggle getUpdateConfig()
    {
        return new Toggle(json.getMap("updates", true));
    }

    @NonNull
    public Toggle getAttributionConfig()
    {
        return new Toggle(json.getMap("attribution", true));
    }

    /**
     * Unlike the section getters, SdkConfig receives the whole response and picks its own keys.
     */
    @NonNull
    public SdkConfig sdkConfig()
    {
        return new SdkConfig(json);
    }

    @NonNull
    public DeferredConfig deferredConfig()
    {
        return new DeferredConfig(json.getMap("deferred_deeplinks", true));
    }

    @NonNull
    public RetryConfig retryConfig()
    {
        return new RetryConfig(json.getMap("retry", true));
    }

    @NonNull
    public Settings getSettings()
    {
        return new Settings(json.getMap("settings", true));
    }

    @NonNull
    public DeviceData getDeviceData()
    {
        return new DeviceData(json.getMap("device", true));
    }

    @NonNull
    public Urls getUrls()
    {
        return new Urls(json.getMap("urls", true));
    }

    @NonNull
    public NetworkConfig getNetworkConfig()
    {
        return new NetworkConfig(json.getMap("network", true));
    }

    /**
     * The install referrer section is read by ResponseConfig from the config package, not by a
     * view class in this file.
     */
    @NonNull
    public ResponseConfig getReferrerConfig()
    {
        return new ResponseConfig(json.getMap("install_referrer", true));
    }

    /** A feature the server turns on or off; on by default. */
    public static final class Toggle
    {
        private final JsonMap json;

        Toggle(final JsonMap json)
        {
            this.json = json;
        }

        public boolean isEnabled()
        {
            // A missing "enabled" key reads as true, so a response that leaves a section out keeps
            // that feature on.
            return json.getBoolean("enabled", true);
        }
    }

    public static final class DeferredConfig
    {
        private final JsonMap json;

        DeferredConfig(final JsonMap json)
        {
            this.json = json;
        }

        public boolean isEnabled()
        {
            return json.getBoolean("enabled", true);
        }

        /**
         * With no keys sent, the window runs from 3000 to 30000 milliseconds, that is 3 to 30
         * seconds.
         */
        public long getMinTimeout()
        {
            return json.getLong("timeout_min_millis", 3000L);
        }

        public long getMaxTimeout()
        {
            return json.getLong("timeout_max_millis", 30000L);
        }

        @Nullable
        public PrefetchConfig prefetch()
        {
            // Asked for with false, so an absent "prefetch" section can come back as null; then no
            // PrefetchConfig is built and the caller gets null.
            final JsonMap prefetch = json.getMap("prefetch", false);
            return prefetch == null ? null : new PrefetchConfig(prefetch);
        }
    }

    public static final class RetryConfig
    {
        private final JsonMap json;

        RetryConfig(final JsonMap json)
        {
            this.json = json;
        }

        public long getDelayMillis()
        {
            // A response without "delay_millis" gives 0, meaning no wait.
            return json.getLong("delay_millis", 0L);
        }
    }

    public static final class Settings
    {
        private final JsonMap json;

        Settings(final JsonMap json)
        {
            this.json = json;
        }

        @NonNull
        public Privacy getPrivacy()
        {
            return new Privacy(json.getMap("privacy", true));
        }

        @NonNull
        public JsonMap getRemoteFlags()
        {
            return json.getMap("flags", true);
        }

        @NonNull
        public JsonMap getRemoteValues()
        {
            return json.getMap("values", true);
        }

        @NonNull
        public JsonMap getRemoteSettings()
        {
            return json.getMap("settings", true);
        }

        public long getRemoteStart()
        {
            // Both "start" and "end" read as 0 when the server sends none.
            return json.getLong("start", 0L);
        }

        public long getRemoteEnd()
        {
            return json.getLong("end", 0L);
        }

        @NonNull
        public JsonMap getRemoteOptions()
        {
            return json.getMap("options", true);
        }

        /** Parameters the server wants sent with each payload. */
        @NonNull
        public JsonMap getParams()
        {
            return json.getMap("params", true);
        }
    }

    public static final class Privacy
    {
        private final JsonMap json;

        Privacy(final JsonMap json)
        {
            this.json = json;
        }

        public boolean isGdprApplicable()
        {
            // Both privacy flags default to false, so a response without a privacy section marks
            // neither rule as applying.
            return json.getBoolean("gdpr_applies", false);
        }

        public boolean isCcpaApplicable()
        {
            return json.getBoolean("ccpa_applies", false);
        }
    }

    public static final class DeviceData
    {
        private final JsonMap json;

        DeviceData(final JsonMap json)
        {
            this.json = json;
        }

        /** The device keys the server asks for, or null. */
        @Nullable
        public JsonList getToken()
        {
            // The false flag lets a missing "keys" list come back as null rather than as an empty
            // list.
            return json.getList("keys", false);
        }
    }

    public static final class Urls
    {
        private final JsonMap json;

        Urls(final JsonMap json)
        {
            this.json = json;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public List<ProfileRecord> getPrimaryUrls()
        {
            // The "primary" and "secondary" lists are each turned into ProfileRecord objects by
            // SharedProfile.fromJsonArray.
            return SharedProfile.fromJsonArray(json.getList("primary", true));
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public List<ProfileRecord> getSecondaryUrls()
        {
            return SharedProfile.fromJsonArray(json.getList("secondary", true));
        }
    }

    public static final class NetworkConfig
    {
        private final JsonMap json;

        NetworkConfig(final JsonMap json)
        {
            this.json = json;
        }

        /** Retry waits in milliseconds, by attempt. */
        @NonNull
        public long[] getRequestOptions()
        {
            // Without the key, three waits of 1, 5 and 30 seconds are returned; with it, the
            // list's length sets the number of attempts, so an empty list gives an empty array.
            final JsonList list = json.getList("retry_waits_millis", false);
            if (list == null) {
                return new long[]{1000L, 5000L, 30000L};
            }
            final long[] waits = new long[list.length()];
            for (int i = 0; i < waits.length; i++) {
                // The 1000 passed to getLong is the value used for an element it cannot read as a
                // long, e.g. a list of 2000 and such an element gives waits of 2000 and 1000.
                waits[i] = list.getLong(i, 1000L);
            }
            return waits;
        }
    }
}
