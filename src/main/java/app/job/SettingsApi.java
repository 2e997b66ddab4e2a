package app.job;

import androidx.annotation.NonNull;

import app.consent.PayloadType;

import storage.Storage;

public interface SettingsApi
{
    @NonNull
    Storage storage();

    /** Registers a deeplink wrapper domain. */
    void saveValue(@NonNull String domain);

    boolean isUnwrapDomainEnabled(@NonNull String domain);

    /** False when the config disables this kind of payload. */
    boolean isEnabled(@NonNull PayloadType type);
}
