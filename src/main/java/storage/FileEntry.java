package storage;

/**
 * FileEntry has the same methods as StorageEntry, but the two are separate types and not
 * interchangeable.
 */
public interface FileEntry {
    boolean isExternal();
    String getName();
}
