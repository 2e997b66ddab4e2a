package app.payload;

import androidx.annotation.NonNull;

import app.consent.HostTimingApi;

/**
 * When each payload host last worked and last failed.
 */
public interface HostRegistry extends Resettable
{
    /** A host never seen gives a timing with no times. */
    @NonNull
    HostTimingApi getHostTiming(@NonNull String host);

    void setHostTiming(@NonNull HostTimingApi timing);
}
