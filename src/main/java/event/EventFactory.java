package event;

import androidx.annotation.NonNull;

import eventapi.EventBuilder;

public final class EventFactory
{
    private EventFactory()
    {
    }

    @NonNull
    public static EventBuilder create(@NonNull final String eventName)
    {
        return new EventBuilder(eventName);
    }
}
