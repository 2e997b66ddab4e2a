package app.payload;

import androidx.annotation.NonNull;

import storage.Storage;

/**
 * A Resettable kept in the profile's Storage: load reads it with loadHosts, a reset clears it
 * with resetHosts.
 */
public abstract class AbstractResettable implements Resettable
{
    @NonNull public final Storage config;

    public AbstractResettable(@NonNull final Storage config)
    {
        this.config = config;
    }

    public abstract void loadHosts();

    public abstract void resetHosts(boolean isReset);

    @Override
    public final void load()
    {
        loadHosts();
    }

    @Override
    public final void setReset(final boolean isReset)
    {
        resetHosts(isReset);
    }
}
