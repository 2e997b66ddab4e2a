/*
 * Callback type taken by retrieveInstallAttribution; it is handed a non-null InstallAttribution.
 */
package app.attribution;

import androidx.annotation.NonNull;

public interface InstallAttributionListener
{
    void onInstallAttribution(@NonNull InstallAttribution attribution);
}
