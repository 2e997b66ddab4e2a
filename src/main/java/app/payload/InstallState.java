package app.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.PayloadSource;

import attribution.AttributionData;

import referrer.ReferrerInfo;

import search.SearchData;

import push.PushData;

import location.Location;

import permissions.Permissions;

import json.JsonMap;

/**
 * {@code InstallState} stores persisted information about the install such as referrer, search,
 * attribution and push data, collected parameters, permissions and location.
 */
public interface InstallState
        extends Resettable
{
    /**
     * Get the linked {@link PayloadSource}.
     *
     * @return The {@link PayloadSource}.
     */
    @Nullable PayloadSource getLinkedIdentity();

    /**
     * Get whether the launch has been sent.
     *
     * @return True if the launch has been sent.
     */
    boolean isLaunchSent();

    /**
     * Set the install time.
     *
     * @param timeInstalled The new install time.
     */
    void setInstallTime(long timeInstalled);

    /**
     * Indicates if the install ID has been assigned to this device.
     *
     * @return True if device is already associated with an install ID.
     */
    boolean hasInstallId();

    /**
     * Set the attribution data.
     *
     * @param attributionData The attribution data.
     */
    void setAttributionData(@Nullable final AttributionData attributionData);

    /**
     * Get whether an install is pending.
     *
     * @return true if an install is pending.
     */
    boolean isInstallPending();

    /**
     * Set the referrer data for the device.
     *
     * @param referrerInfo Referrer data for the current install.
     */
    void setReferrerData(@Nullable final ReferrerInfo referrerInfo);

    /**
     * Set whether the launch has been sent.
     *
     * @param isSent TRUE if the launch was sent.
     */
    void setLaunchSent(boolean isSent);

    /**
     * Is this the very first launch for the current install.
     *
     * @return True if this is the very first launch.
     */
    boolean isFirstLaunch();

    /**
     * Set the search data for the current install.
     *
     * @param searchData The search data.
     */
    void setSearchData(@Nullable final SearchData searchData);

    /**
     * Get the current device parameters if available.
     *
     * @return The current device parameters.
     */
    @Nullable JsonMap getDeviceParameters();

    /**
     * Set whether another install will be attempted.
     *
     * @param isRetryPending true if a retry is pending.
     */
    void setRetryPending(boolean isRetryPending);

    /**
     * Set the {@link PushData} for the current install.
     *
     * @param pushData The push data.
     */
    void setPushData(@Nullable final PushData pushData);

    /**
     * Set the install count.
     *
     * @param launchCount The new install count.
     */
    void setInstallCount(long launchCount);

    /**
     * Get the current install parameters if available.
     *
     * @return The current install parameters.
     */
    @Nullable JsonMap getInstallParameters();

    /**
     * Set the install parameters.
     *
     * @param deviceParameters The new install parameters.
     */
    void setInstallParameters(@Nullable final JsonMap deviceParameters);

    /**
     * Get the install count.
     *
     * @return The install count.
     */
    long getInstallCount();

    /**
     * Set the device parameters.
     *
     * @param deviceParameters The new device parameters.
     */
    void setDeviceParameters(@Nullable final JsonMap deviceParameters);

    /**
     * Set the session parameters.
     *
     * @param parameters The new session parameters.
     */
    void setSessionParameters(@Nullable final JsonMap parameters);

    /**
     * Set whether privacy mode is enabled.
     *
     * @param isPrivacy If true, will indicate the privacy mode is enabled.
     */
    void setPrivacyMode(boolean isPrivacy);

    /**
     * Get the referrer data for the device.
     *
     * @return The {@link ReferrerInfo}.
     */
    @Nullable ReferrerInfo getReferrerData();

    /**
     * Get the location data for the install.
     *
     * @return The {@link Location}.
     */
    @Nullable Location getLocation();

    /**
     * Get the current event parameters if available.
     *
     * @return The current event parameters.
     */
    @Nullable JsonMap getEventParameters();

    /**
     * Set the event parameters.
     *
     * @param eventParameters The new event parameters.
     */
    void setEventParameters(@Nullable final JsonMap eventParameters);

    /**
     * Set the linked identity source.
     *
     * @param linkedIdentity The new linked identity.
     */
    void setLinkedIdentity(@Nullable final PayloadSource linkedIdentity);

    /**
     * Get the search data for the current install.
     *
     * @return The search data.
     */
    @Nullable SearchData getSearchData();

    /**
     * Get the permissions for the device.
     *
     * @return The current {@link Permissions}.
     */
    @NonNull Permissions getPermissions();

    /**
     * Get the attribution data for the current install.
     *
     * @return The attribution data.
     */
    @Nullable AttributionData getAttributionData();

    /**
     * Get the push data for the current install.
     *
     * @return The push data.
     */
    @Nullable PushData getPushData();

    /**
     * Get whether the install is opted out.
     *
     * @return True if opted out.
     */
    boolean isOptedOut();

    /**
     * Get the install time.
     *
     * @return The install time.
     */
    long getInstallTime();

    /**
     * Set the current {@link Permissions}.
     *
     * @param permissions The new {@link Permissions} for the current device.
     */
    void setPermissions(@NonNull final Permissions permissions);

    /**
     * Set the location data for the install.
     *
     * @param location The {@link Location}.
     */
    void setLocation(@Nullable final Location location);

    /**
     * Set the last time payloads were sent.
     *
     * @param lastSentTime The new last sent time.
     */
    void setLastSentTime(long lastSentTime);

    /**
     * Get the last time payloads were sent.
     *
     * @return The last sent time.
     */
    long getLastSentTime();

    /**
     * Get the current default parameters if available.
     *
     * @return The current default parameters.
     */
    @Nullable JsonMap getDefaultParameters();
}
