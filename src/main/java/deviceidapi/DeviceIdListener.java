/*
 * Callback that is handed the device id as a non-null string.
 */
package deviceidapi;

import androidx.annotation.NonNull;

public interface DeviceIdListener
{
    void onRetrievedDeviceId(@NonNull String deviceId);
}
