/*
 * Callback type taken by processDeeplink; it is handed a non-null DeeplinkData.
 */
package app.deeplinkdata;

import androidx.annotation.NonNull;

public interface DeeplinkListener
{
    void onDeeplink(@NonNull DeeplinkData deeplink);
}
