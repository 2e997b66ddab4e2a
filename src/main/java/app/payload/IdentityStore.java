/*
 * Holds the install, device, advertising and custom ids with the launch count and launch time, in
 * memory and in Storage under "identity." keys. loadValues fills the fields and must run before
 * the getters. All methods are synchronized on the store. Every setter except setLaunchTime
 * updates both its field and storage; setLaunchTime writes only storage, so getLastStartTime keeps
 * the value read at load.
 */
package app.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import storage.Storage;

import java.util.Locale;
import java.util.UUID;

/**
 * IdentityState kept in the profile's Storage. The device id is made on the first load ("KA"
 * followed by 32 hex digits) and kept until the data is deleted.
 */
public final class IdentityStore extends AbstractResettable implements IdentityState
{
    private String installId;
    private String deviceId;
    private String advertisingId;
    private String customId;
    private long launchCount;
    private long lastStartTime;

    public IdentityStore(@NonNull final Storage storage, final long startTime)
    {
        super(storage);
    }

    @NonNull
    private static String newId()
    {
        // Removing the dashes from a UUID leaves 32 hex digits, and upper-casing with Locale.US
        // keeps the letters the same whatever the device locale is.
        return "KA" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    @Override
    public synchronized void loadValues()
    {
        installId = storage.getString("identity.install_id", null);
        deviceId = storage.getString("identity.device_id", null);
        // On the first load no device id is stored, so a new one is made and written at once
        // through setDeviceId; later loads read that same id back.
        if (deviceId == null) {
            setDeviceId(newId());
        }
        advertisingId = storage.getString("identity.advertising_id", null);
        customId = storage.getString("identity.custom_id", null);
        launchCount = storage.getLong("identity.launch_count", 0L);
        lastStartTime = storage.getLong("identity.launch_time", 0L);
    }

    @Override
    public synchronized void resetValues(final boolean isReset)
    {
        if (isReset) {
            installId = null;
            // A reset gives a fresh device id in memory without writing it to storage; the other
            // ids go back to null and the counters to 0.
            deviceId = newId();
            advertisingId = null;
            customId = null;
            launchCount = 0L;
            lastStartTime = 0L;
        }
    }

    @Override
    public synchronized String getInstallId()
    {
        return installId;
    }

    @NonNull
    @Override
    public synchronized String getDeviceId()
    {
        return deviceId;
    }

    @Nullable
    @Override
    public synchronized String getAdvertisingId()
    {
        return advertisingId;
    }

    @Override
    public synchronized void setCustomId(@Nullable final String customId)
    {
        this.customId = customId;
        storage.putString("identity.custom_id", customId);
    }

    @Nullable
    @Override
    public synchronized String getCustomId()
    {
        return customId;
    }

    /** A null id makes a new one. */
    @Override
    public synchronized void setDeviceId(@Nullable final String deviceId)
    {
        // A null argument gets a new id, so the field and the stored value are never null after
        // this call.
        this.deviceId = deviceId != null ? deviceId : newId();
        storage.putString("identity.device_id", this.deviceId);
    }

    @Override
    public synchronized long getLaunchCount()
    {
        return launchCount;
    }

    @Override
    public synchronized void setLaunchTime(final long launchTime)
    {
        // Only storage is written; the lastStartTime field keeps the value read by loadValues.
        storage.putLong("identity.launch_time", launchTime);
    }

    /** The launch time stored before this start. */
    @Override
    public synchronized long getLastStartTime()
    {
        return lastStartTime;
    }

    @Override
    public synchronized void setLaunchCount(final long launchCount)
    {
        this.launchCount = launchCount;
        storage.putLong("identity.launch_count", launchCount);
    }

    @Override
    public synchronized void setAdvertisingId(@Nullable final String advertisingId)
    {
        this.advertisingId = advertisingId;
        storage.putString("identity.advertising_id", advertisingId);
    }

    @Override
    public synchronized void setInstallId(@Nullable final String installId)
    {
        this.installId = installId;
        storage.putString("identity.install_id", installId);
    }

    /** Gives the install a new id. */
    @Override
    public synchronized void resetInstallId()
    {
        // Replaces any install id with a fresh one and stores it, so isInstalled returns true
        // afterwards.
        setInstallId(newId());
    }

    @Override
    public synchronized boolean isInstalled()
    {
        // The install counts as done once an install id is set; a true reset sets it back to null.
        return installId != null;
    }
}
