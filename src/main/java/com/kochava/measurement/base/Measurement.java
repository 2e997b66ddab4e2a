/*
 * Exposes the entry point the host app calls. getInstance lazily creates one instance, and
 * onAttach enqueues the module's startup and collection jobs. Most public API methods take the
 * inherited syncLock, validate their arguments with ParamValidator and turn them into a job passed
 * to enqueue. startSdk builds a StartPayload from timestamps, the application context and sdkInfo,
 * then creates and starts the Controller, whose presence isStarted and several guards treat as the
 * started flag. shutdown tears the controller down, resets the shared executor and logger factory,
 * and deletes stored profile data asynchronously when deletion is requested before any start.
 */
package com.kochava.measurement.base;

import api.MeasurementApi;

import config.ConfigCompletedHandlerJob;
import config.ConfigJob;

import configapi.ConfigCompletedListener;

import json.JsonFactory;
import json.JsonMap;
import json.JsonValue;
import json.ParamValue;

import util.ParamValidator;
import util.StorageUtils;
import util.StringUtils;
import util.TimeFormat;

import process.ProcessChecker;

import app.deeplinkdata.DeeplinkListener;

import eventapi.EventBuilder;

import app.deeplink.AttemptCountJob;
import app.deeplink.DeeplinkBaseJob;
import app.deeplink.DeferredDeeplinkJob;
import app.deeplink.StandardDeeplinkJob;
import app.deeplink.StorePairJob;
import app.deeplink.StoreValueJob;

import app.job.RetrieveDeviceIdJob;

import deviceidapi.DeviceIdListener;

import app.payload.ProfileApi;
import app.payload.ProfileController;

import app.consent.status.ConsentStatus;
import intelligentconsent.IntelligentConsentJob;

import consent.ConsentJob;

import loglevel.LogLevel;

import logging.LoggerFactory;

import jobs.CustomDeviceIdentifierJob;
import jobs.CustomValueJob;
import jobs.DefaultCollectionExtrasJob;
import jobs.DefaultCollectionJob;
import jobs.EventJob;
import jobs.HostValueJob;
import jobs.IdentityLinkJob;
import jobs.LimitAdTrackingJob;
import jobs.QueueWorkerJob;
import jobs.SessionJob;
import jobs.SpecialSessionJob;

import event.DefaultParameterJob;
import event.DefaultParametersJob;
import event.SendEventJob;

import attribution.AttributionJob;
import attribution.RetrieveAttributionJob;

import app.attribution.InstallAttributionListener;

import privacy.PrivacyJob;
import privacy.PrivacyProfile;
import privacy.PrivacyProfileJob;

import integration.IntegrationJob;

import task.ThreadExecutor;

import controller.ControllerApi;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.measurement.base.modules.internal.Module;

import wrapper.dispatch.AdvancedInstructionJob;
import wrapper.dispatch.Controller;
import wrapper.dispatch.SdkInfo;
import wrapper.dispatch.SdkInfoProvider;
import wrapper.dispatch.SleepJob;
import wrapper.dispatch.StartPayload;
import wrapper.dispatch.StartPayloadBuilder;
import wrapper.dispatch.StartupJob;
import wrapper.dispatch.WrapperCommandRouter;
import wrapper.dispatch.WrapperResponder;

import collection.CollectionJobs;

import java.util.UUID;

/**
 * Marked AnyThread, so its methods may be called from any thread; most take syncLock so that the
 * validation and enqueue of one call do not interleave with another.
 */
@AnyThread
public final class Measurement
        extends Module<ControllerApi>
        implements MeasurementApi
{
    /**
     * One static logger serves every instance and also the static onDataDeleted callback, which
     * runs without an instance; it is handed to Module and to every ParamValidator call.
     */
    public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "Measurement");
    /**
     * Guards only the creation of the singleton in getInstance; the per-call API work locks the
     * inherited syncLock instead.
     */
    public static final Object lock = new Object();

    /**
     * volatile, so a thread that sees a non-null value in the unlocked first check of getInstance
     * also sees a fully constructed object; it stays null until the first getInstance call.
     */
    @Nullable
    public static volatile Measurement instance = null;

    /**
     * Per-instance state that startSdk reads into the start payload, the wrapper advanced
     * instruction writes, and onDetach resets.
     */
    @NonNull
    public final SdkInfo sdkInfo = SdkInfoProvider.get();

    public Measurement()
    {
        super(logger);
    }

    @NonNull
    public static MeasurementApi getInstance()
    {
        // Double-checked locking: the unlocked check keeps later calls lock-free, and the second
        // check inside lock stops two threads that both saw null from each creating an instance.
        // If threads A and B race on the first call, B enters the block after A and finds A's
        // instance already set.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new Measurement();
                }
            }
        }
        return instance;
    }

    @Override
    public void onDetach()
    {
        sdkInfo.reset();
    }

    @Override
    public void onAttach(@NonNull final Context context)
    {
        // Registers the module's jobs.
        enqueue(StartupJob.create());
        // Sixteen named jobs are enqueued first, in the order written, with StartupJob at the
        // head.
        enqueue(PrivacyJob.create());
        enqueue(AttributionJob.create());
        enqueue(SessionJob.create());
        enqueue(DeeplinkBaseJob.create());
        enqueue(SpecialSessionJob.create());
        enqueue(EventJob.create());
        enqueue(ConfigJob.create());
        enqueue(QueueWorkerJob.create());
        enqueue(HostValueJob.create());
        enqueue(ConsentJob.create());
        enqueue(AttemptCountJob.create());
        enqueue(DefaultCollectionJob.create());
        enqueue(DefaultCollectionExtrasJob.create());
        enqueue(IntegrationJob.create());
        enqueue(DefaultParametersJob.create());

        // Seventeen CollectionJobs factory results follow, one for each attribute its factory
        // names.
        enqueue(CollectionJobs.model());
        enqueue(CollectionJobs.manufacturer());
        enqueue(CollectionJobs.brand());
        enqueue(CollectionJobs.osVersion());
        enqueue(CollectionJobs.apiLevel());
        enqueue(CollectionJobs.packageName());
        enqueue(CollectionJobs.appVersion());
        enqueue(CollectionJobs.appVersionCode());
        enqueue(CollectionJobs.appName());
        enqueue(CollectionJobs.language());
        enqueue(CollectionJobs.country());
        enqueue(CollectionJobs.timezone());
        enqueue(CollectionJobs.screenWidth());
        enqueue(CollectionJobs.screenHeight());
        enqueue(CollectionJobs.screenDpi());
        enqueue(CollectionJobs.installer());
        enqueue(CollectionJobs.firstInstallTime());
    }

    /**
     * Not synchronized itself, but both public start paths call it while holding syncLock, so for
     * them the already-started check and setController cannot interleave with another start or
     * with shutdown. It returns without starting on a null context or application context, outside
     * the primary process, or when a controller already exists.
     */
    public final void startSdk(
            @Nullable final Context context,
            @Nullable final String appGuid,
            @Nullable final String partnerName)
    {
        logger.m(BuildConfig.SDK_VERSION_DECLARATION);
        if (context == null || context.getApplicationContext() == null) {
            logger.g("start", "context", null);
            return;
        }

        // Only the primary process may start; any other process logs the expected and actual
        // process names and returns.
        if (!ProcessChecker.getInstance().isPrimaryProcess(context.getApplicationContext())) {
            logger.k("start", "not running in the primary process. Expected " +
                    ProcessChecker.getInstance().getPrimaryProcessName(context.getApplicationContext()) + " but was " + StorageUtils.getProcessName(context));
            return;
        }

        // A non-null controller is the started flag, so a second start call is ignored instead of
        // replacing the running controller.
        if (getController() != null) {
            logger.k("start", "already started");
            return;
        }

        // Both clocks are sampled once, before the payload is built, so the wall-clock and uptime
        // values describe the same moment.
        final long epochTimestampMillis = TimeFormat.currentTimeMillis();
        final long uptimeTimestampMillis = TimeFormat.uptimeMillis();
        final Context appContext = context.getApplicationContext();
        final String sdkVersion = sdkInfo.getVersion();
        final String modulePublished = sdkInfo.getBuildDate();
        // Five-character run id taken from the start of a random UUID string; the first UUID group
        // is eight hex digits, so a UUID beginning 1b4e28ba gives 1b4e2.
        final String instanceId = UUID.randomUUID().toString().substring(0, 5);
        // The payload takes the shared ThreadExecutor and sdkInfo.getWrapper() as they stand now,
        // which is why the wrapper advanced instruction is ignored once the SDK has started.
        final StartPayload startPayload = StartPayloadBuilder.build(epochTimestampMillis, uptimeTimestampMillis, appContext, appGuid, partnerName, ThreadExecutor.getInstance(), sdkVersion, modulePublished, instanceId, "android", sdkInfo.getWrapper());

        logger.b("Started SDK " + sdkVersion + " published " + modulePublished);
        logger.b("The log level is set to " + getLogLevel());
        logger.i("The kochava app GUID provided was " + startPayload.getAppGuid());
        // If Controller.create throws, no controller is set and a later start call can try again;
        // if start throws, the controller stays set and isStarted reports true.
        try {
            setController(Controller.create(startPayload));
            getController().start();
        } catch (final Throwable e) {
            logger.d("start", e);
        }
    }

    /**
     * Shared by the registerCustom*Value methods, which convert the typed value first and call
     * this while holding syncLock. A name that validates to null drops the call, while a null
     * value is still enqueued and logged as clearing.
     */
    public final void setCustomValue(@Nullable final String name, @Nullable final ParamValue value)
    {
        @Nullable final String cleanName = ParamValidator.validateString(name, 256, false, logger, "registerCustomValue", "name");

        logger.b("Host called API: Register Custom Value " + (value != null ? "setting " : "clearing ") + cleanName);
        if (cleanName == null) {
            return;
        }
        enqueue(CustomValueJob.create(cleanName, value));
    }

    /**
     * Same flow as setCustomValue, serving the registerDefault*Parameter methods: the name is
     * validated here with the limit 256, and the caller has already converted the value to a
     * ParamValue or null.
     */
    public final void setDefaultParameter(@Nullable final String name, @Nullable final ParamValue value)
    {
        @Nullable final String cleanName = ParamValidator.validateString(name, 256, false, logger, "registerDefaultParameter", "name");

        logger.b("Host called API: Register Default Event Parameter " + (value != null ? "setting " : "clearing ") + cleanName);
        if (cleanName == null) {
            return;
        }

        enqueue(DefaultParameterJob.create(cleanName, value));
    }

    @NonNull
    public LogLevel getLogLevel()
    {
        // Reads the integer level from the process-wide LoggerFactory and maps it back to the
        // enum, so the result reflects setLogLevel calls and the reset that shutdown performs.
        return LogLevel.fromValue(LoggerFactory.getInstance().getLogLevel());
    }

    @Override
    public void registerIdentityLink(
            @Nullable final String name,
            @Nullable final String value)
    {
        synchronized (syncLock) {
            @Nullable final String cleanName = ParamValidator.validateString(name, 256, false, logger, "registerIdentityLink", "name");
            @Nullable final String cleanValue = ParamValidator.validateString(value, 256, true, logger, "registerIdentityLink", "value");

            // A null cleanValue is logged as clearing and still queued; the job then sends nothing
            // for that name.
            logger.b("Host called API: Register Identity Link " + (cleanValue != null ? "setting " : "clearing ") + cleanName);
            if (cleanName == null) {
                return;
            }

            enqueue(IdentityLinkJob.create(cleanName, cleanValue));
        }
    }

    @Override
    public void startWithAppGuid(
            @Nullable final Context context,
            @Nullable final String appGuid)
    {
        // The GUID is validated before startSdk, so a GUID that fails validation never reaches the
        // context and process checks; the partner name passed on is null, the reverse of
        // startWithPartnerName.
        synchronized (syncLock) {
            final String cleanGuid = ParamValidator.validateString(appGuid, 256, false, logger, "startWithAppGuid", "appGuid");
            logger.b("Host called API: Start With App GUID " + cleanGuid);
            if (cleanGuid == null) {
                return;
            }
            startSdk(context, cleanGuid, null);
        }
    }

    @Override
    public void registerCustomStringValue(
            @Nullable final String name,
            @Nullable final String value)
    {
        synchronized (syncLock) {
            // A cleaned value that is null or empty becomes null and clears the custom value,
            // whereas registerDefaultStringParameter keeps an empty string because it tests only
            // for null. Name validation is left to setCustomValue.
            @Nullable final String cleanValue = ParamValidator.validateString(value, 256, true, logger, "registerCustomStringValue", "value");
            setCustomValue(name, StringUtils.isNullOrEmpty(cleanValue) ? null : JsonValue.fromString(cleanValue));
        }
    }

    @Override
    public void processDeeplink(
            @Nullable final String deeplink,
            final double timeoutSeconds,
            @Nullable final DeeplinkListener callback)
    {
        synchronized (syncLock) {
            final String cleanDeeplink = ParamValidator.validateString(deeplink, 65535, true, logger, "processDeeplink", "path");
            logger.b("Host called API: Process Deeplink");
            // Without a callback the request is dropped before any timeout is computed or job
            // enqueued.
            if (callback == null) {
                logger.f("processDeeplink", "processedDeeplinkListener", null);
                return;
            }
            // Converted once here so that either deeplink job receives milliseconds;
            // processDeeplinkWithDefaultTimeout supplies 10 seconds.
            final long timeoutMillis = TimeFormat.secondsToMillis(timeoutSeconds);

            if (StringUtils.isNullOrEmpty(cleanDeeplink)) {
                // No path given, so a deferred deeplink is requested.
                enqueue(DeferredDeeplinkJob.create(timeoutMillis, callback));
            } else {
                // A path is given, so it is processed directly.
                enqueue(StandardDeeplinkJob.create(cleanDeeplink, timeoutMillis, callback));
            }
        }
    }

    @Override
    public void startWithPartnerName(
            @Nullable final Context context,
            @Nullable final String partnerName)
    {
        synchronized (syncLock) {
            // Mirror of startWithAppGuid with the roles swapped: the partner name is required and
            // the app GUID passed to startSdk is null.
            final String cleanPartnerName = ParamValidator.validateString(partnerName, 256, false, logger, "startWithPartnerName", "partnerName");
            logger.b("Host called API: Start With Partner Name " + cleanPartnerName);
            if (cleanPartnerName == null) {
                return;
            }
            startSdk(context, null, cleanPartnerName);
        }
    }

    @Override
    public void setLogLevel(@Nullable final LogLevel level)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Set Log Level " + level);
            if (level == null) {
                logger.f("setLogLevel", "level", null);
                return;
            }
            // The level is stored in the process-wide LoggerFactory rather than in this instance,
            // and shutdown later resets that factory.
            LoggerFactory.getInstance().setLogLevel(level.getValue());

            // Levels below Info get an extra warning to lower the log level before
            // publishing.
            if (level.getValue() < LogLevel.INFO.getValue()) {
                logger.l(level + " log level detected. Set to Info or lower prior to publishing");
            }
        }
    }

    @Override
    public void setLatEnabled(final boolean lat)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Set LAT " + (lat ? "Enabled" : "Disabled"));
            enqueue(LimitAdTrackingJob.create(lat));
        }
    }

    @Override
    public void augmentDeferredDeeplinkPrefetch(
            @Nullable final String metaTagKey,
            @Nullable final String metaTagValue)
    {
        synchronized (syncLock) {
            // The key must validate to non-null; a value that validates to null is still enqueued
            // with the key as a null pair.
            @Nullable final String cleanMetaKey = ParamValidator.validateString(metaTagKey, 256, false, logger, "augmentDeferredDeeplinkPrefetch", "name");
            @Nullable final String cleanMetaValue = ParamValidator.validateString(metaTagValue, 256, true, logger, "augmentDeferredDeeplinkPrefetch", "value");

            logger.b("Host called API: Augment Deferred Deeplink Prefetch " + (metaTagValue != null ? "setting " : "clearing ") + metaTagKey);
            if (cleanMetaKey == null) {
                return;
            }

            enqueue(StorePairJob.create(cleanMetaKey, cleanMetaValue));
        }
    }

    @Override
    public void registerCustomNumberValue(
            @Nullable final String name,
            @Nullable final Double value)
    {
        synchronized (syncLock) {
            // A null cleaned number becomes a null ParamValue, which setCustomValue enqueues as
            // clearing that name.
            @Nullable final Double cleanValue = ParamValidator.validateDouble(value, true, logger, "registerCustomNumberValue", "value");
            setCustomValue(name, cleanValue != null ? JsonValue.fromDouble(cleanValue) : null);
        }
    }

    @Override
    public boolean isStarted()
    {
        synchronized (syncLock) {
            // Reads the same controller presence that startSdk checks and shutdown clears.
            return getController() != null;
        }
    }

    @Override
    public void setSleep(final boolean isSleeping)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Sleep " + (isSleeping ? "Stop" : "Start"));
            enqueue(SleepJob.create(isSleeping));
        }
    }

    @Override
    public void registerCustomBoolValue(
            @Nullable final String name,
            @Nullable final Boolean value)
    {
        synchronized (syncLock) {
            // Same null-means-clear path as registerCustomNumberValue, wrapping the value as a
            // boolean JsonValue.
            @Nullable final Boolean cleanValue = ParamValidator.validateBoolean(value, true, logger, "registerCustomBoolValue", "value");
            setCustomValue(name, cleanValue != null ? JsonValue.fromBoolean(cleanValue) : null);
        }
    }

    @Override
    public void processDeeplinkWithDefaultTimeout(
            @Nullable final String deeplink,
            @Nullable final DeeplinkListener callback)
    {
        // Fixed timeout of 10 seconds; validation and the callback check all happen in
        // processDeeplink.
        processDeeplink(deeplink, 10, callback);
    }

    @Override
    public void shutdown(
            @Nullable final Context context,
            final boolean deleteData)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Shutdown and " + (deleteData ? "delete data" : "keep data"));
            // A null context returns before anything is torn down, so a running controller keeps
            // running.
            if (context == null) {
                logger.f("shutdown", "context", null);
                return;
            }
            // Captured before setController(null), because once the controller is cleared it can
            // no longer show whether the SDK had been started.
            final boolean wasStarted = getController() != null;
            if (wasStarted) {
                // A failure inside the controller's shutdown is logged, and the controller is
                // still cleared and the executor still reset.
                try {
                    getController().shutdown(deleteData);
                } catch (final Throwable e) {
                    logger.h("shutdown", e);
                }
            }
            setController(null);
            // Reset after the controller is gone; the ProfileController below is created with the
            // executor as it stands after this reset.
            ThreadExecutor.getInstance().reset();

            if (deleteData && !wasStarted) {
                // Delete profile data since we were not initialized.
                final ProfileApi profile = ProfileController.create(context, ThreadExecutor.getInstance(), 0L);
                // Deletion runs in the loadAsync callback, after the profile has loaded, so
                // shutdown can return before the data is gone. When the SDK was started,
                // deleteData goes to the controller's shutdown instead.
                profile.loadAsync(() -> {
                    onDataDeleted(profile);
                });
            }
            // Because the logger factory is reset last, every step above still runs under the
            // level the host set.
            LoggerFactory.getInstance().reset();
        }
    }

    @Override
    public void sendWithEvent(@Nullable final EventBuilder event)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Send Event");
            if (event == null) {
                logger.f("sendWithEvent", "event", null);
                return;
            }
            // An event whose name is empty is rejected before its data is copied; getEventName is
            // expected to return non-null here.
            if (event.getEventName().isEmpty()) {
                logger.f("sendWithEvent", "eventName", null);
                return;
            }

            // The job receives the result of JsonFactory.copyObject on the builder's data rather
            // than the builder itself.
            enqueue(SendEventJob.create(JsonFactory.copyObject(event.getData())));
        }
    }

    @Override
    public void registerDefaultBoolParameter(
            @Nullable final String name,
            @Nullable final Boolean value)
    {
        synchronized (syncLock) {
            @Nullable final Boolean cleanValue = ParamValidator.validateBoolean(value, true, logger, "registerDefaultBoolParameter", "value");
            setDefaultParameter(name, cleanValue != null ? JsonValue.fromBoolean(cleanValue) : null);
        }
    }

    @Override
    public void setIntelligentConsentGranted(final boolean consentGranted)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Set Intelligent Consent " + (consentGranted ? "Granted" : "Declined"));
            enqueue(IntelligentConsentJob.create(consentGranted ? ConsentStatus.GRANTED : ConsentStatus.DECLINED));
        }
    }

    @Override
    public void executeAdvancedInstruction(
            @Nullable final Context context,
            @Nullable final String controlFlag,
            @Nullable final String controlData,
            @Nullable final WrapperResponder callback)
    {
        synchronized (syncLock) {
            // The context is required even for flags that never use it, and it is checked before
            // the flag is validated.
            if (context == null || context.getApplicationContext() == null) {
                logger.g("executeAdvancedInstruction", "context", null);
                return;
            }

            @Nullable final String cleanControlFlag = ParamValidator.validateString(controlFlag, 256, false, logger,
                    "executeAdvancedInstruction", "name");
            @Nullable final String cleanControlData = ParamValidator.validateString(controlData, -1, true, logger,
                    "executeAdvancedInstruction", "value");
            // Flags with the wrapper_ prefix go to the wrapper command router.
            if (cleanControlFlag != null && cleanControlFlag.startsWith("wrapper_")) {
                // Routed flags return here, before the logging and the null-flag check below, and
                // the router gets an empty string in place of null data.
                try {
                    WrapperCommandRouter.dispatch(context, cleanControlFlag, cleanControlData == null ? "" : cleanControlData, callback);
                } catch (final Throwable e) {
                    logger.h("executeAdvancedInstruction", e);
                }
                return;
            }

            logger.b("Host called API: Execute Advanced Instruction " + cleanControlFlag);
            logger.m(cleanControlData);

            // A flag that validated to null is logged above and then dropped.
            if (cleanControlFlag == null) {
                return;
            }

            // data puts an empty string in place of null and feeds only the JSON parse below; the
            // default case passes the nullable cleanControlData instead.
            final String data;
            if (cleanControlData == null) {
                data = "";
            } else {
                data = cleanControlData;
            }

            try {
                switch (cleanControlFlag) {
                    // The exact flag wrapper, distinct from the wrapper_ prefix, records wrapper
                    // details into sdkInfo. It is ignored once started because startSdk has
                    // already passed sdkInfo.getWrapper() into the start payload.
                    case "wrapper":
                    {
                        if (isStarted()) {
                            return;
                        }

                        // Missing keys fall back to null. For example, data with name mywrapper
                        // and version 1.2 sets those two fields and leaves the build date null. A
                        // parse failure is caught and logged by the outer catch.
                        final JsonMap wrapControlData = JsonFactory.parseMap(data, false);
                        sdkInfo.setWrapperName(wrapControlData.getString("name", null));
                        sdkInfo.setWrapperVersion(wrapControlData.getString("version", null));
                        sdkInfo.setWrapperBuildDate(wrapControlData.getString("build_date", null));
                        break;
                    }

                    // Every other flag becomes an AdvancedInstructionJob carrying the flag and the
                    // data as validated.
                    default:
                        enqueue(AdvancedInstructionJob.create(cleanControlFlag, cleanControlData));
                        break;
                }
            } catch (final Throwable e) {
                logger.h("executeAdvancedInstruction", e);
            }
        }
    }

    @Override
    public void retrieveDeviceId(@Nullable final DeviceIdListener deviceIdRetrievedListener)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Retrieve Kochava Install Id");
            // Without a listener the request is dropped before any job is created.
            if (deviceIdRetrievedListener == null) {
                logger.f("retrieveDeviceId", "retrievedDeviceIdListener", null);
                return;
            }

            enqueue(RetrieveDeviceIdJob.create(deviceIdRetrievedListener));
        }
    }

    @Override
    public void retrieveInstallAttribution(@Nullable final InstallAttributionListener listener)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Request Attribution");
            if (listener == null) {
                logger.f("retrieveInstallAttribution", "retrievedInstallAttributionListener", null);
                return;
            }

            enqueue(RetrieveAttributionJob.create(listener));
        }
    }

    @Override
    public void registerDefaultStringParameter(
            @Nullable final String name,
            @Nullable final String value)
    {
        synchronized (syncLock) {
            @Nullable final String cleanValue = ParamValidator.validateString(value, 256, true, logger, "registerDefaultStringParameter", "value");
            setDefaultParameter(name, cleanValue != null ? JsonValue.fromString(cleanValue) : null);
        }
    }

    @Override
    public void registerDeeplinkWrapperDomain(@Nullable final String deeplinkWrapperDomain)
    {
        synchronized (syncLock) {
            // Unlike the name and value methods, there is no clearing path: a domain that fails
            // validation is not stored.
            final String cleanDomain = ParamValidator.validateString(deeplinkWrapperDomain, 256, false, logger, "registerDeeplinkWrapperDomain", "domain");
            logger.b("Host called API: Register Deeplink Wrapper Domain setting " + cleanDomain);

            if (cleanDomain == null) {
                return;
            }

            enqueue(StoreValueJob.create(cleanDomain));
        }
    }

    @Override
    public void setPrivacyProfileEnabled(@Nullable final String preset, final boolean enabled)
    {
        synchronized (syncLock) {
            final String cleanName = ParamValidator.validateString(preset, 256, false, logger, "setPrivacyProfileEnabled", "name");

            logger.b("Host called API: Set Privacy Profile " + cleanName + " " + (enabled ? "Enabled" : "Disabled"));
            if (cleanName == null) {
                return;
            } else if (cleanName.startsWith("_")) {
                logger.f("setPrivacyProfileEnabled", "name", "names starting with an underscore are reserved for internal use");
                return;
            }

            enqueue(PrivacyProfileJob.createSetEnabled(cleanName, enabled));
        }

    }

    @Override
    public void setConfigCompletedHandler(@Nullable final ConfigCompletedListener listener)
    {
        synchronized (syncLock) {
            logger.b("Host called API: Set Config Completed Handler");
            // A null listener is not rejected here; it is enqueued like any other.
            enqueue(ConfigCompletedHandlerJob.create(listener));
        }
    }

    @Override
    public void registerDefaultNumberParameter(
            @Nullable final String name,
            @Nullable final Double value)
    {
        synchronized (syncLock) {
            @Nullable final Double cleanValue = ParamValidator.validateDouble(value, true, logger, "registerDefaultNumberParameter", "value");
            setDefaultParameter(name, cleanValue != null ? JsonValue.fromDouble(cleanValue) : null);
        }
    }

    @Override
    public void registerCustomDeviceIdentifier(
            @Nullable final String name,
            @Nullable final String value)
    {
        synchronized (syncLock) {
            @Nullable final String cleanName = ParamValidator.validateString(name, 256, false, logger, "registerCustomDeviceIdentifier", "name");
            @Nullable final String cleanValue = ParamValidator.validateString(value, 256, true, logger, "registerCustomDeviceIdentifier", "value");

            logger.b("Host called API: Register Custom Device Identifier " + (cleanValue != null ? "setting " : "clearing ") + cleanName);

            if (cleanName == null) {
                return;
            }

            // The cleaned value is wrapped as a string JsonValue, or passed as null to clear, so
            // the job always receives a ParamValue or null.
            enqueue(CustomDeviceIdentifierJob.create(cleanName, cleanValue != null ? JsonValue.fromString(cleanValue) : null));
        }
    }

    @Override
    public void registerPrivacyProfile(
            @Nullable final String preset,
            @Nullable final String[] values)
    {
        synchronized (syncLock) {
            @Nullable final String cleanName = ParamValidator.validateString(preset, 256, false, logger, "registerPrivacyProfile", "name");
            // Each array entry is validated with the limit 256; a null result for the whole array
            // is replaced by an empty array below rather than cancelling the call.
            @Nullable final String[] cleanValues = ParamValidator.validateStringArray(values, -1, true, 256, false, logger, "registerPrivacyProfile", "keys");

            logger.b("Host called API: Register Privacy Profile " + (cleanValues != null ? "setting " : "clearing ") + cleanName);
            if (cleanName == null) {
                return;
            }

            if (cleanName.startsWith("_")) {
                logger.f("registerPrivacyProfile", "name", "names starting with an underscore are reserved for internal use");
                return;
            }

            // The second and third arguments are fixed at false and an empty array; only the name
            // and keys come from the host. For example, preset gdpr with null values registers
            // gdpr with no keys.
            enqueue(PrivacyProfileJob.createRegister(PrivacyProfile.create(cleanName, false, new String[0], cleanValues == null ? new String[0] : cleanValues)));
        }
    }

    /**
     * Static, so the loadAsync callback in shutdown can run it without an instance once the
     * profile has loaded; it calls shutdown(true) on the profile and then logs completion.
     */
    public static void onDataDeleted(ProfileApi profile)
    {
        profile.shutdown(true);
        logger.c("shutdown, completed async data deletion");
    }

}
