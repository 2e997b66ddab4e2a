/*
 * Starts a PayloadRequestBuilder for a URI. Only the URI is passed on, so the builder follows
 * redirects and has no body.
 */
package app.network;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

public final class PayloadRequests
{
    private PayloadRequests()
    {
    }

    @NonNull
    public static PayloadRequestBuilder newRequest(@NonNull final Context context, @NonNull final Uri uri)
    {
        return new PayloadRequestBuilder(uri);
    }
}
