/*
 * Handler contract: dispatch takes an event with an ErrorCallback, and drop takes an event alone.
 */
package event;

public interface EventHandler {
    void dispatch(Event event, ErrorCallback callback);

    void drop(Event event);
}
