/*
 * Keeps the consent answer and its time in memory and in Storage under "consent.state" and
 * "consent.state_time". All methods are synchronized, so the state and its time are always read
 * and written as a pair.
 */
package app.payload;

import androidx.annotation.NonNull;

import app.consent.status.ConsentStatus;

import storage.Storage;

public final class ConsentStore extends AbstractResettable implements ConsentState
{
    private ConsentStatus state = ConsentStatus.NOT_ANSWERED;
    private long stateTime;

    public ConsentStore(@NonNull final Storage storage, final long startTime)
    {
        super(storage);
    }

    @Override
    public synchronized void loadValues()
    {
        // A missing key passes null to fromKey, and the time falls back to 0 when none was stored.
        state = ConsentStatus.fromKey(storage.getString("consent.state", null));
        stateTime = storage.getLong("consent.state_time", 0L);
    }

    @Override
    public synchronized void resetValues(final boolean isReset)
    {
        if (isReset) {
            // Only a true reset clears the pair, setting NOT_ANSWERED with time 0, and only in
            // memory; storage is not rewritten here.
            state = ConsentStatus.NOT_ANSWERED;
            stateTime = 0L;
        }
    }

    @NonNull
    @Override
    public synchronized ConsentStatus getState()
    {
        return state;
    }

    @Override
    public synchronized long getStateTime()
    {
        return stateTime;
    }

    @Override
    public synchronized void setState(@NonNull final ConsentStatus state, final long timeMillis)
    {
        this.state = state;
        this.stateTime = timeMillis;
        storage.putString("consent.state", state.key);
        storage.putLong("consent.state_time", timeMillis);
    }
}
