package app.payload;

import androidx.annotation.NonNull;

import response.ProfileResponse;

/**
 * {@code ProfileState} tracks the current response and the meta-data around the response such as
 * the last update time.
 */
public interface ProfileState
        extends Resettable
{
    /**
     * Whether or not attribution data is present.
     *
     * @return true if attribution data is present.
     */
    boolean hasAttributionData();

    /**
     * Set the last active time.
     *
     * @param lastActiveTime The new last active time.
     */
    void setLastActiveTime(long lastActiveTime);

    /**
     * Get the current {@link ProfileResponse}.
     *
     * @return The current {@link ProfileResponse}.
     */
    @NonNull ProfileResponse getResponse();

    /**
     * Get the ready flag that is populated on data that gets sent.
     *
     * @return The current ready flag.
     */
    boolean isReady();

    /**
     * Get the time this state was last updated.
     *
     * @return The last update time.
     */
    long getLastUpdateTime();

    /**
     * Set the current {@link ProfileResponse}.
     *
     * @param response The new {@link ProfileResponse} to store.
     */
    void setResponse(@NonNull ProfileResponse response);

    /**
     * Set the ready flag that is populated on data that gets sent.
     *
     * @param isReady The new ready flag.
     */
    void setReady(boolean isReady);

    /**
     * Set the last time payloads were sent.
     *
     * @param lastSentTime The new last sent time.
     */
    void setLastSentTime(long lastSentTime);
}
