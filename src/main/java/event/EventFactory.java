/*
 * Static entry points that create an eventapi.EventBuilder, either from a free-form event name or
 * from an EventType's event name.
 */
package event;

import androidx.annotation.NonNull;

import eventapi.EventBuilder;
import eventapi.EventType;

public final class EventFactory
{
    /**
     * Not meant to be instantiated; use the static create methods.
     */
    private EventFactory()
    {
    }

    @NonNull
    public static EventBuilder create(@NonNull final String eventName)
    {
        return new EventBuilder(eventName);
    }

    @NonNull
    public static EventBuilder create(@NonNull final EventType eventType)
    {
        return create(eventType.getEventName());
    }
}
