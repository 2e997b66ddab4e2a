/*
 * Declares getId for types that expose a String identifier.
 */
package api;

public interface Identifiable {

    String getId();
}
