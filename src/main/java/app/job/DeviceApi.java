/*
 * Read-only view of the device id, its type, the app GUID, the partner name and a first-launch
 * flag; only the id value is declared non-null.
 */
package app.job;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DeviceApi
{
    @NonNull
    String getDeviceIdValue();

    @Nullable
    String getDeviceIdType();

    @Nullable
    String getAppGuid();

    @Nullable
    String getPartnerName();

    boolean isFirstLaunch();
}
