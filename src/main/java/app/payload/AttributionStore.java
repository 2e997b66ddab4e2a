/*
 * Keeps the install attribution in memory and in Storage under "attribution.install". Every method
 * is synchronized on the store, so all threads see one value.
 */
package app.payload;

import androidx.annotation.NonNull;

import app.attribution.InstallAttribution;

import storage.Storage;

public final class AttributionStore extends AbstractResettable implements AttributionState
{
    private InstallAttribution attribution;

    public AttributionStore(@NonNull final Storage storage)
    {
        super(storage);
    }

    @Override
    public synchronized void loadValues()
    {
        // loadValues must run first; until then getInstallAttribution returns null.
        attribution = InstallAttribution.fromJson(storage.getJson("attribution.install", true));
    }

    @Override
    public synchronized void resetValues(final boolean isReset)
    {
        if (isReset) {
            // A reset rebuilds the attribution from an empty map in memory only, and storage keeps
            // the old JSON until setInstallAttribution writes.
            attribution = InstallAttribution.fromJson(json.JsonFactory.create());
        }
    }

    @NonNull
    @Override
    public synchronized InstallAttribution getInstallAttribution()
    {
        return attribution;
    }

    @Override
    public synchronized void setInstallAttribution(@NonNull final InstallAttribution attribution)
    {
        this.attribution = attribution;
        storage.putJson("attribution.install", attribution.toJson());
    }
}
