/*
 * Gives the starting Permissions: a fresh empty JSON map from JsonFactory, so no permission is
 * recorded yet.
 */
package permissions;

import androidx.annotation.NonNull;

import json.JsonFactory;

public final class PermissionsFactory
{
    private PermissionsFactory()
    {
    }

    /** None known yet. */
    @NonNull
    public static Permissions defaults()
    {
        return new Permissions(JsonFactory.create());
    }
}
