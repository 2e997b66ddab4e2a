package app.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * {@code IdentityState} tracks the SDK's current install identifiers and launch counts.
 */
public interface IdentityState
        extends Resettable
{
	/**
	 * The unique identifier assigned to this install.
	 *
	 * @return The ID as a String.
	 */
	String getInstallId();

    /**
     * Gets the device identifier assigned to this app install.
     *
     * @return The device identifier.
     */
    @NonNull String getDeviceId();

	/**
	 * Gets the last known advertising identifier.
	 *
	 * @return The advertising identifier or null if unavailable.
	 */
	@Nullable
	String getAdvertisingId();

	/**
	 * Sets the custom identifier.
	 *
	 * @param customId The custom identifier.
	 */
	void setCustomId(@Nullable final String customId);

	/**
	 * Gets the custom identifier.
	 *
	 * @return The customId as a string.
	 */
	@Nullable
	String getCustomId();

	/**
	 * Sets the device identifier assigned to this app install.
	 *
	 * @param deviceId identifier to be set as the device identifier.
	 */
	void setDeviceId(@Nullable String deviceId);

	/**
	 * Get the launch count.
	 *
	 * @return the launch count.
	 */
	long getLaunchCount();

	/**
	 * Set the launch time.
	 *
	 * @param launchTime The launch time.
	 */
	void setLaunchTime(long launchTime);

	/**
	 * Get the time of the last start.
	 *
	 * @return The time of the last start.
	 */
	long getLastStartTime();

	/**
	 * Sets the launch count.
	 *
	 * @param launchCount The updated launch count.
	 */
	void setLaunchCount(long launchCount);

	/**
	 * Sets the advertising identifier.
	 *
	 * @param advertisingId The advertisingId as a string.
	 */
	void setAdvertisingId(@Nullable final String advertisingId);

	/**
	 * Sets the install ID assigned to this device.
	 *
	 * @param installId The install Id.
	 */
	void setInstallId(@Nullable final String installId);

	/**
	 * Resets the install ID.
	 */
	void resetInstallId();

	/**
	 * Indicates if the install ID has been assigned to this device.
	 *
	 * @return True if device is already associated with an install ID.
	 */
	boolean isInstalled();
}
