package eventapi;

import androidx.annotation.NonNull;

/**
 * The standard event types the app sends, each with the event name it goes out under.
 */
public enum EventType
{
    START_TRIAL("Start Trial"),
    SUBSCRIBE("Subscribe");

    @NonNull private final String eventName;

    EventType(@NonNull final String eventName)
    {
        this.eventName = eventName;
    }

    @NonNull
    public String getEventName()
    {
        return eventName;
    }
}
