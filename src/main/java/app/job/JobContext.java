package app.job;

import androidx.annotation.NonNull;

import app.consent.PayloadSender;
import app.jobstate.JobState;
import app.payload.ProfileApi;

/**
 * What a controller's jobs work with: the profile, the SDK state, settings, the runtime, the
 * lifecycle and the payload sender.
 */
public final class JobContext implements JobState
{
    @NonNull public final ProfileApi profile;
    @NonNull public final SdkApi sdk;
    @NonNull public final SettingsApi settings;
    @NonNull public final RuntimeApi runtime;
    @NonNull public final LifecycleApi lifecycle;
    @NonNull public final PayloadSender network;

    public JobContext(@NonNull final ProfileApi profile, @NonNull final SdkApi sdk, @NonNull final SettingsApi settings,
                      @NonNull final RuntimeApi runtime, @NonNull final LifecycleApi lifecycle, @NonNull final PayloadSender network)
    {
        this.profile = profile;
        this.sdk = sdk;
        this.settings = settings;
        this.runtime = runtime;
        this.lifecycle = lifecycle;
        this.network = network;
    }
}
