/*
 * Minimal storage item contract: a name and an external-storage flag.
 */
package storage;

public interface StorageEntry {
    boolean isExternal();
    String getName();
}
