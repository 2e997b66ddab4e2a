/*
 * Install state is kept only in the profile storage, so each getter reads the storage and each
 * setter writes it at once. Structured values pass through map and putMap as JSON maps and are
 * rebuilt into their types with fromJson, a constructor or a factory default. Flags and times use
 * boolean and long entries whose defaults, false and 0, stand for "never set". hasInstallId,
 * isInstallPending and isFirstLaunch are worked out from those stored numbers rather than kept as
 * entries of their own.
 */
package app.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.Payload;
import app.consent.PayloadSource;

import attribution.AttributionData;
import json.JsonMap;
import location.Location;
import permissions.Permissions;
import permissions.PermissionsFactory;
import push.PushData;
import referrer.ReferrerInfo;
import search.SearchData;
import storage.Storage;

/**
 * InstallState kept in the profile's Storage, each value under "install.&lt;name&gt;".
 */
public final class InstallStore extends AbstractResettable implements InstallState
{
    /**
     * The storage goes to the base class, whose storage field every accessor here uses.
     */
    public InstallStore(@NonNull final Storage storage)
    {
        super(storage);
    }

    @Override
    public void loadValues()
    {
        // Every value is read from the storage when asked for.
    }

    @Override
    public void resetValues(final boolean isReset)
    {
        // The values live in the storage, which the profile wipes on a reset.
    }

    /**
     * The key is the prefix plus the name, so map("push") reads "install.push"; callers treat a
     * null result as no stored value.
     */
    private JsonMap map(final String name)
    {
        return storage.getJson("install." + name, false);
    }

    /**
     * Uses the same prefix as map, so each setter pairs with its getter by name alone.
     */
    private void putMap(final String name, @Nullable final JsonMap value)
    {
        storage.putJson("install." + name, value);
    }

    @Nullable
    @Override
    public PayloadSource getLinkedIdentity()
    {
        // A stored map is rebuilt into a new Payload, so the caller gets an equal object, not the
        // one that was set.
        final JsonMap json = map("linked_identity");
        return json == null ? null : Payload.buildWithJson(json);
    }

    @Override
    public void setLinkedIdentity(@Nullable final PayloadSource linkedIdentity)
    {
        // Only the payload's JSON is kept.
        putMap("linked_identity", linkedIdentity == null ? null : linkedIdentity.getPayload());
    }

    @Override
    public boolean isLaunchSent()
    {
        return storage.getBoolean("install.launch_sent", false);
    }

    @Override
    public void setLaunchSent(final boolean isSent)
    {
        storage.putBoolean("install.launch_sent", isSent);
    }

    @Override
    public void setInstallTime(final long timeInstalled)
    {
        // A zero or negative time leaves hasInstallId false, since it tests for a value above 0.
        storage.putLong("install.install_time", timeInstalled);
    }

    @Override
    public long getInstallTime()
    {
        return storage.getLong("install.install_time", 0L);
    }

    /** An install time is set once the install was sent. */
    @Override
    public boolean hasInstallId()
    {
        // With nothing stored the time is 0, giving false; a stored time of 5 gives true.
        return getInstallTime() > 0L;
    }

    @Override
    public boolean isInstallPending()
    {
        // Without an install time this is true whatever the retry flag says; with time 5 and no
        // retry flag it is false.
        return !hasInstallId() || storage.getBoolean("install.retry_pending", false);
    }

    @Override
    public void setRetryPending(final boolean isRetryPending)
    {
        storage.putBoolean("install.retry_pending", isRetryPending);
    }

    /** No launch has been counted since the install (ProfileSetup.startSync counts them). */
    @Override
    public boolean isFirstLaunch()
    {
        // A count of 0 gives true; once a launch is counted the count is 1 and this turns false.
        return getInstallCount() == 0L;
    }

    @Override
    public void setInstallCount(final long launchCount)
    {
        // The argument is stored as the install count, the value isFirstLaunch tests.
        storage.putLong("install.install_count", launchCount);
    }

    @Override
    public long getInstallCount()
    {
        return storage.getLong("install.install_count", 0L);
    }

    @Override
    public void setAttributionData(@Nullable final AttributionData attributionData)
    {
        putMap("attribution_data", attributionData == null ? null : attributionData.toJson());
    }

    @Nullable
    @Override
    public AttributionData getAttributionData()
    {
        // AttributionData.fromJson turns a missing map into null.
        return AttributionData.fromJson(map("attribution_data"));
    }

    @Override
    public void setReferrerData(@Nullable final ReferrerInfo referrerInfo)
    {
        putMap("referrer", referrerInfo == null ? null : referrerInfo.toJson());
    }

    @Nullable
    @Override
    public ReferrerInfo getReferrerData()
    {
        return ReferrerInfo.fromJson(map("referrer"));
    }

    @Override
    public void setSearchData(@Nullable final SearchData searchData)
    {
        putMap("search", searchData == null ? null : searchData.toJson());
    }

    @Nullable
    @Override
    public SearchData getSearchData()
    {
        return SearchData.fromJson(map("search"));
    }

    @Override
    public void setPushData(@Nullable final PushData pushData)
    {
        putMap("push", pushData == null ? null : pushData.toJson());
    }

    @Nullable
    @Override
    public PushData getPushData()
    {
        return PushData.fromJson(map("push"));
    }

    @Nullable
    @Override
    public JsonMap getDeviceParameters()
    {
        // The map is stored as is; CollectionJob reads and rewrites it one entry at a time.
        return map("device_parameters");
    }

    @Override
    public void setDeviceParameters(@Nullable final JsonMap deviceParameters)
    {
        putMap("device_parameters", deviceParameters);
    }

    @Nullable
    @Override
    public JsonMap getInstallParameters()
    {
        return map("install_parameters");
    }

    @Override
    public void setInstallParameters(@Nullable final JsonMap installParameters)
    {
        putMap("install_parameters", installParameters);
    }

    @Override
    public void setSessionParameters(@Nullable final JsonMap parameters)
    {
        // Session parameters are written here but have no getter in this class.
        putMap("session_parameters", parameters);
    }

    @Nullable
    @Override
    public JsonMap getEventParameters()
    {
        return map("event_parameters");
    }

    @Override
    public void setEventParameters(@Nullable final JsonMap eventParameters)
    {
        putMap("event_parameters", eventParameters);
    }

    /** The default event parameters, which DefaultParametersStore keeps in the same storage. */
    @Nullable
    @Override
    public JsonMap getDefaultParameters()
    {
        // This entry lies outside the "install." prefix, so it is read straight from storage
        // rather than through map.
        return storage.getJson("event.default_parameters", false);
    }

    @Override
    public void setPrivacyMode(final boolean isPrivacy)
    {
        storage.putBoolean("install.privacy_mode", isPrivacy);
    }

    @Override
    public boolean isOptedOut()
    {
        // Reads the same entry setPrivacyMode writes.
        return storage.getBoolean("install.privacy_mode", false);
    }

    @Nullable
    @Override
    public Location getLocation()
    {
        return Location.fromJson(map("location"));
    }

    @Override
    public void setLocation(@Nullable final Location location)
    {
        putMap("location", location == null ? null : location.toJson());
    }

    @NonNull
    @Override
    public Permissions getPermissions()
    {
        final JsonMap json = map("permissions");
        // Without a stored map the factory defaults are returned, so this getter never returns
        // null.
        return json == null ? PermissionsFactory.defaults() : new Permissions(json);
    }

    @Override
    public void setPermissions(@NonNull final Permissions permissions)
    {
        // Permissions are non-null here, so a JSON map is always written.
        putMap("permissions", permissions.toJson());
    }

    @Override
    public void setLastSentTime(final long lastSentTime)
    {
        // Kept apart from the profile store's own last sent time, which uses another key.
        storage.putLong("install.last_sent_time", lastSentTime);
    }

    @Override
    public long getLastSentTime()
    {
        return storage.getLong("install.last_sent_time", 0L);
    }
}
