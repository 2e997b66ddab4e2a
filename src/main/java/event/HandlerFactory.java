/*
 * Builds an EventHandler from a name, class, Encoding and Transformer.
 */
package event;

public interface HandlerFactory {
    EventHandler createHandler(String name, Class<?> clazz, Encoding encoding, Transformer transformer);
}
