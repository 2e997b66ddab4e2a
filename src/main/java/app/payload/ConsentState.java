package app.payload;

import androidx.annotation.NonNull;

import app.consent.status.ConsentStatus;

/**
 * The consent answer and when it was given.
 */
public interface ConsentState extends Resettable
{
    @NonNull
    ConsentStatus getState();

    /** When the state was set, in milliseconds. */
    long getStateTime();

    void setState(@NonNull ConsentStatus state, long timeMillis);
}
