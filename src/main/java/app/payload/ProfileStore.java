/*
 * The server response, its update time and a ready flag are held in memory; loadValues fills them
 * from storage and each setter writes through. Last active and last sent times are only written,
 * never read here. Every method synchronizes on the store.
 */
package app.payload;

import androidx.annotation.NonNull;

import json.JsonFactory;
import response.ProfileResponse;
import storage.Storage;

/**
 * ProfileState kept in the profile's Storage.
 */
public final class ProfileStore extends AbstractResettable implements ProfileState
{
    /**
     * Starts as an empty response, so getResponse never returns null, even before loading.
     */
    private ProfileResponse response = new ProfileResponse(JsonFactory.create());
    private long lastUpdateTime;
    private boolean ready;

    public ProfileStore(@NonNull final Storage storage, final long startTime)
    {
        super(storage);
    }

    @Override
    public synchronized void loadValues()
    {
        // Missing entries fall back to an empty response, time 0 and not ready.
        response = new ProfileResponse(storage.getJson("profile.response", true));
        lastUpdateTime = storage.getLong("profile.last_update_time", 0L);
        ready = storage.getBoolean("profile.ready", false);
    }

    @Override
    public synchronized void resetValues(final boolean isReset)
    {
        // Clears only the memory; the stored entries are left as they are.
        if (isReset) {
            response = new ProfileResponse(JsonFactory.create());
            lastUpdateTime = 0L;
            ready = false;
        }
    }

    /** True when the config carries advertising data. */
    @Override
    public synchronized boolean hasAttributionData()
    {
        // Tests only for the key, whatever its value.
        return response.toJson().has("ads");
    }

    @Override
    public synchronized void setLastActiveTime(final long lastActiveTime)
    {
        storage.putLong("profile.last_active_time", lastActiveTime);
    }

    @NonNull
    @Override
    public synchronized ProfileResponse getResponse()
    {
        return response;
    }

    @Override
    public synchronized boolean isReady()
    {
        return ready;
    }

    @Override
    public synchronized long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    /** Stores the response and stamps the update time. */
    @Override
    public synchronized void setResponse(@NonNull final ProfileResponse response)
    {
        this.response = response;
        // The time is taken here, not passed in, so it marks when the response was stored.
        this.lastUpdateTime = util.TimeFormat.currentTimeMillis();
        storage.putJson("profile.response", response.toJson());
        storage.putLong("profile.last_update_time", lastUpdateTime);
    }

    @Override
    public synchronized void setReady(final boolean ready)
    {
        this.ready = ready;
        storage.putBoolean("profile.ready", ready);
    }

    @Override
    public synchronized void setLastSentTime(final long lastSentTime)
    {
        storage.putLong("profile.last_sent_time", lastSentTime);
    }
}
