package app.payload;

import androidx.annotation.NonNull;

import storage.Storage;

/**
 * A Resettable kept in the profile's Storage: load reads it with loadValues, a reset clears it
 * with resetValues.
 */
public abstract class AbstractResettable implements Resettable
{
    @NonNull public final Storage storage;

    public AbstractResettable(@NonNull final Storage storage)
    {
        this.storage = storage;
    }

    public abstract void loadValues();

    public abstract void resetValues(boolean isReset);

    @Override
    public final void load()
    {
        loadValues();
    }

    @Override
    public final void setReset(final boolean isReset)
    {
        resetValues(isReset);
    }
}
