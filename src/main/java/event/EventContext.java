package event;

/**
 * The context an Event was raised in; Event carries it, nothing reads its content.
 */
public final class EventContext {
}
