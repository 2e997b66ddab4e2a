/*
 * Declares the operations a host calls on the measurement SDK: starting it with an app GUID or a
 * partner name, shutting it down, tuning logging and sleep, registering identity links, custom
 * values, custom device identifiers and default parameters, sending events, handling deeplinks,
 * setting consent and privacy profiles, and asking for the install attribution, the device id and
 * config completion. Every parameter is marked nullable, so an implementation must cope with null
 * input. Answers that take time come back through listener or responder callbacks, not return
 * values.
 */
package api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.attribution.InstallAttributionListener;
import app.deeplinkdata.DeeplinkListener;

import configapi.ConfigCompletedListener;
import deviceidapi.DeviceIdListener;
import eventapi.EventBuilder;
import loglevel.LogLevel;
import wrapper.dispatch.WrapperResponder;

/**
 * The attribution SDK's host API (com.kochava.measurement.base.Measurement).
 */
public interface MeasurementApi
{
    void startWithAppGuid(@Nullable Context context, @Nullable String appGuid);

    void startWithPartnerName(@Nullable Context context, @Nullable String partnerName);

    boolean isStarted();

    /**
     * Takes a Context like the two start methods; deleteData is handed to the implementation,
     * which decides what is removed.
     */
    void shutdown(@Nullable Context context, boolean deleteData);

    void setLogLevel(@Nullable LogLevel level);

    /**
     * Declared non-null while setLogLevel accepts null, so an implementation must still return
     * some level after a null was set.
     */
    @NonNull
    LogLevel getLogLevel();

    void setSleep(boolean sleep);

    void registerIdentityLink(@Nullable String name, @Nullable String value);

    void registerCustomStringValue(@Nullable String name, @Nullable String value);

    void registerCustomNumberValue(@Nullable String name, @Nullable Double value);

    void registerCustomBoolValue(@Nullable String name, @Nullable Boolean value);

    void registerCustomDeviceIdentifier(@Nullable String name, @Nullable String value);

    void registerDefaultStringParameter(@Nullable String name, @Nullable String value);

    void registerDefaultNumberParameter(@Nullable String name, @Nullable Double value);

    void registerDefaultBoolParameter(@Nullable String name, @Nullable Boolean value);

    void sendWithEvent(@Nullable EventBuilder event);

    /**
     * timeoutSeconds is a double, so fractions of a second can be given; the result reaches the
     * listener, not the caller.
     */
    void processDeeplink(@Nullable String deeplink, double timeoutSeconds, @Nullable DeeplinkListener listener);

    void processDeeplinkWithDefaultTimeout(@Nullable String deeplink, @Nullable DeeplinkListener listener);

    void registerDeeplinkWrapperDomain(@Nullable String domain);

    void augmentDeferredDeeplinkPrefetch(@Nullable String key, @Nullable String value);

    void setLatEnabled(boolean enabled);

    void setIntelligentConsentGranted(boolean granted);

    void registerPrivacyProfile(@Nullable String name, @Nullable String[] keys);

    void setPrivacyProfileEnabled(@Nullable String name, boolean enabled);

    void retrieveInstallAttribution(@Nullable InstallAttributionListener listener);

    void retrieveDeviceId(@Nullable DeviceIdListener listener);

    void setConfigCompletedHandler(@Nullable ConfigCompletedListener listener);

    /**
     * Its answer, if any, goes to the responder rather than a return value.
     */
    void executeAdvancedInstruction(@Nullable Context context, @Nullable String flag, @Nullable String data,
                                    @Nullable WrapperResponder responder);
}
