/*
 * Install attribution held as a Resettable, so it is loaded and reset along with the profile's
 * other state.
 */
package app.payload;

import androidx.annotation.NonNull;

import app.attribution.InstallAttribution;

/**
 * The install attribution, as last retrieved.
 */
public interface AttributionState extends Resettable
{
    @NonNull
    InstallAttribution getInstallAttribution();

    void setInstallAttribution(@NonNull InstallAttribution attribution);
}
