package app.job;

import androidx.annotation.NonNull;

import app.consent.PayloadQueue;
import app.payload.ProfileState;
import app.payload.AttributionState;

import privacy.PrivacyProfileManager;

public interface SdkApi
{
    /** The queue of click payloads. */
    @NonNull
    PayloadQueue queue();

    /** The stored config. */
    @NonNull
    ProfileState config();

    /** True while consent is required and not granted. */
    boolean isConsentRestricted();

    @NonNull
    DeviceApi device();

    @NonNull
    AttributionState attribution();

    @NonNull
    PrivacyProfileManager privacy();
}
