/*
 * Collects the values a payload's data object is built from. It keeps three maps: top-level config
 * values set directly on the builder, device values set through Device, and install values set
 * through Install. An optional consent object is kept alongside them. toJson() starts from
 * data.copy(), merges in the device map and then the install map, and adds "consent" last, only
 * when a consent is set. The getters return the live nested objects, so callers fill them in place
 * before calling toJson().
 */
package event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.Consent;
import app.consent.PayloadType;

import attribution.AttributionData;
import json.JsonFactory;
import json.JsonList;
import json.JsonMap;
import location.Location;
import push.PushData;
import referrer.ReferrerInfo;
import search.SearchData;

import java.util.List;

/**
 * Gathers the stored state a payload is built from (ProfileApi.populateRequest fills it):
 * device values, install values and what the config says. toJson() gives the data object sent.
 */
public final class EventBuilder
{
    /**
     * Returned by getDevice(). Callers fill it in place, and toJson() reads its map each time it
     * is called.
     */
    private final Device device = new Device();
    private final Install install = new Install();
    private final JsonMap data = JsonFactory.create();
    /**
     * Stays null until setConsent is called with a value. While it is null, toJson() leaves out
     * the "consent" key.
     */
    @Nullable private Consent consent;

    @NonNull
    public Device getDevice()
    {
        return device;
    }

    @NonNull
    public Install getInstall()
    {
        return install;
    }

    public void setRemoteFlags(@NonNull final JsonMap flags)
    {
        data.setMap("remote_flags", flags);
    }

    public void setRemoteValues(@NonNull final JsonMap values)
    {
        data.setMap("remote_values", values);
    }

    public void setRemoteSettings(@NonNull final JsonMap settings)
    {
        data.setMap("remote_settings", settings);
    }

    public void setRemoteRange(final long start, final long end)
    {
        // Both bounds are stored as given under separate keys. Nothing checks that start comes
        // before end.
        data.setLong("remote_start", start);
        data.setLong("remote_end", end);
    }

    public void setRemoteOptions(@NonNull final JsonMap options)
    {
        data.setMap("remote_options", options);
    }

    /** The payload kinds the config turned off, by key. */
    public void setDisabledActions(@NonNull final List<PayloadType> actions)
    {
        // Each action becomes its key string, in list order. An empty list still writes an empty
        // "disabled_actions" list.
        final JsonList keys = JsonFactory.createList();
        for (final PayloadType action : actions) {
            keys.addString(action.getKey());
        }
        data.putList("disabled_actions", keys);
    }

    public void setPrimaryParams(@NonNull final JsonMap params)
    {
        data.setMap("primary_params", params);
    }

    public void setSecondaryParams(@NonNull final JsonMap params)
    {
        data.setMap("secondary_params", params);
    }

    public void setGdprApplicable(final boolean applicable)
    {
        data.setBoolean("gdpr_applies", applicable);
    }

    public void setConsent(@Nullable final Consent consent)
    {
        this.consent = consent;
    }

    public void setReady(final boolean ready)
    {
        data.setBoolean("ready", ready);
    }

    @NonNull
    public JsonMap toJson()
    {
        // Device and install values are merged into the result of data.copy(), not into data
        // itself.
        final JsonMap json = data.copy();
        json.merge(device.data);
        json.merge(install.data);
        // Consent goes in through toRequiredJson(), and only when a consent has been set.
        if (consent != null) {
            json.setMap("consent", consent.toRequiredJson());
        }
        return json;
    }

    /**
     * Holds the device-level values. toJson() merges its map into the payload data before the
     * install values.
     */
    public static final class Device
    {
        final JsonMap data = JsonFactory.create();

        public void reset()
        {
            // Removes each key that keys() lists, so the same map object is kept and emptied.
            for (final String key : data.keys()) {
                data.remove(key);
            }
        }

        public void setInstallKey(@Nullable final String installKey)
        {
            data.setString("install_key", installKey);
        }

        public void setDeviceId(@Nullable final String deviceId)
        {
            data.setString("kochava_device_id", deviceId);
        }

        public void setDeviceKeys(@Nullable final List<String> keys)
        {
            // A null list is stored as null. Otherwise the strings are converted with
            // ListConverter into a JSON list first.
            data.putList("device_keys", keys == null ? null : util.ListConverter.fromStringList(keys));
        }

        public void setLocation(@Nullable final Location location)
        {
            // A null location is stored as null. Otherwise the location's own toJson() map is
            // stored.
            data.setMap("location", location == null ? null : location.toJson());
        }

        public void setLaunchCount(final long launchCount)
        {
            data.setLong("launch_count", launchCount);
        }

        public void setEventParameters(@Nullable final JsonMap parameters)
        {
            data.setMap("event_parameters", parameters);
        }

        public void setDeviceParameters(@Nullable final JsonMap parameters)
        {
            data.setMap("device_parameters", parameters);
        }

        public void setAdvertisingId(@Nullable final String advertisingId)
        {
            data.setString("adid", advertisingId);
        }
    }

    /**
     * Holds the install-level values. toJson() merges its map after the device map.
     */
    public static final class Install
    {
        final JsonMap data = JsonFactory.create();

        public void setReferrerData(@Nullable final ReferrerInfo referrer)
        {
            data.setMap("referrer", referrer == null ? null : referrer.toJson());
        }

        public void setSearchData(@Nullable final SearchData search)
        {
            data.setMap("search", search == null ? null : search.toJson());
        }

        public void setAttributionData(@Nullable final AttributionData attribution)
        {
            data.setMap("attribution_data", attribution == null ? null : attribution.toJson());
        }

        public void setPushData(@Nullable final PushData push)
        {
            data.setMap("push", push == null ? null : push.toJson());
        }

        public void setInstallParameters(@Nullable final JsonMap parameters)
        {
            data.setMap("install_parameters", parameters);
        }

        public void setLaunchSent(final boolean sent)
        {
            data.setBoolean("launch_sent", sent);
        }

        /** Device-level limit ad tracking, false until known. */
        public boolean getDlat()
        {
            // Reads "dlat", which no setter in this class writes. It returns false unless the key
            // was put into the map some other way.
            return data.getBoolean("dlat", false);
        }
    }
}
