/*
 * Immutable FileEntry recording a name, a path and whether that path counts as external storage
 * for an Android Context.
 */
package storage;

import android.content.Context;

import util.StorageUtils;

public final class ContextStorageEntry implements FileEntry {

    public final String name;
    public final String path;
    public final boolean external;

    public ContextStorageEntry(String name, String path, boolean external) {
        this.name = name;
        this.path = path;
        this.external = external;
    }

    public static FileEntry of(Context context, String name, String path) {
        // The external flag is computed once here; the entry does not check it again later.
        boolean external = StorageUtils.isExternal(context, path);
        return new ContextStorageEntry(name, path, external);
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
