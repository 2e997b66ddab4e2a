/*
 * Maps an event object to another object through apply.
 */
package event;

public interface Transformer {
    Object apply(Object eventAsObject);
}
