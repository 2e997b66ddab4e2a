package app.payload;

import androidx.annotation.NonNull;

import app.consent.status.ConsentStatus;

import storage.Storage;

public final class SyncStore extends AbstractResettable implements SyncState
{
    private ConsentStatus state = ConsentStatus.NOT_ANSWERED;
    private long offset;

    public SyncStore(@NonNull final Storage storage, final long startTime)
    {
        super(storage);
    }

    @Override
    public synchronized void loadValues()
    {
        state = ConsentStatus.fromKey(storage.getString("consent.state", null));
        offset = storage.getLong("consent.state_time", 0L);
    }

    @Override
    public synchronized void resetValues(final boolean isReset)
    {
        if (isReset) {
            state = ConsentStatus.NOT_ANSWERED;
            offset = 0L;
        }
    }

    @NonNull
    @Override
    public synchronized ConsentStatus getState()
    {
        return state;
    }

    @Override
    public synchronized long getOffset()
    {
        return offset;
    }

    @Override
    public synchronized void setState(@NonNull final ConsentStatus state, final long timeMillis)
    {
        this.state = state;
        this.offset = timeMillis;
        storage.putString("consent.state", state.key);
        storage.putLong("consent.state_time", timeMillis);
    }
}
