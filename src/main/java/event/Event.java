/*
 * Abstract event carrying code, payload, priority, product data and context; ofDefault and
 * ofHighest build a SimpleEvent with no code and the named priority.
 */
package event;

public abstract class Event {

    public static Event ofDefault(Object payload) {
        return new SimpleEvent(null, payload, Priority.DEFAULT, null, null);
    }

    public static Event ofHighest(Object payload) {
        return new SimpleEvent(null, payload, Priority.HIGHEST, null, null);
    }

    public abstract Integer getCode();

    public abstract ProductData getProductData();

    public abstract Object getPayload();

    public abstract Priority getPriority();

    public abstract EventContext getEventContext();
}
