/*
 * Immutable StorageEntry with a name, a path and an external flag; of derives the flag from the
 * path alone, without an Android Context.
 */
package storage;

import util.StorageUtils;

public final class SimpleStorageEntry implements StorageEntry {

    public final String name;
    public final String path;
    public final boolean external;

    public SimpleStorageEntry(String name, String path, boolean external) {
        this.name = name;
        this.path = path;
        this.external = external;
    }

    public static StorageEntry of(String name, String path) {
        // Evaluated once at creation; isExternal returns this stored value.
        boolean external = StorageUtils.isExternal(path);
        return new SimpleStorageEntry(name, path, external);
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public String getName() {
        return name;
    }
}
