package storage;

/**
 * A StorageEntry that is a file.
 */
public interface FileEntry extends StorageEntry {
    boolean isExternal();
    String getName();
}
