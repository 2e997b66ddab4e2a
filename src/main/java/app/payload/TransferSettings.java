package app.payload;

import androidx.annotation.NonNull;

import app.attribution.InstallAttribution;

/**
 * The install attribution, as last retrieved.
 */
public interface TransferSettings extends Resettable
{
    @NonNull
    InstallAttribution getInstallAttribution();

    void setInstallAttribution(@NonNull InstallAttribution attribution);
}
