/*
 * Turns string commands from a wrapper layer into calls on the Measurement singleton, and reports
 * asynchronous results back as JSON text. dispatch switches on the command name, parses the JSON
 * payload into a JsonMap and checks the fields that command requires. It then either logs a
 * message and returns early or forwards the values to Measurement. Commands that produce a reply
 * (started state, install ID, install attribution, deeplink, config) need a non-null
 * WrapperResponder. Their results pass through the send helpers, which wrap each result under one
 * key and hand the map's string form to the responder.
 */
package wrapper.dispatch;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.measurement.base.Measurement;

import json.JsonFactory;
import json.JsonList;
import json.JsonMap;
import json.ParamValue;
import app.attribution.InstallAttribution;
import app.config.SdkConfig;
import app.deeplinkdata.DeeplinkData;
import app.deeplinkdata.DeeplinkListener;
import eventapi.EventBuilder;
import event.EventFactory;
import util.ListConverter;
import util.StringUtils;
import logging.LoggerFactory;
import loglevel.LogLevel;
import task.ThreadExecutor;

/**
 * Routes instructions received from an SDK wrapper to the measurement SDK.
 */
public abstract class WrapperCommandRouter {
    /**
     * Created once when the class loads and shared by every dispatch call for its validation and
     * unknown-command messages.
     */
    public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "WrapperMethods");

    /**
     * Forwards a map that is already built, unchanged, as its string form. It is used when the
     * reply is assembled before the hand-off, as in getStarted.
     */
    public static void sendPayload(final WrapperResponder wrapperResponder,
                                   final JsonMap payload) {
        wrapperResponder.respond(payload.toString());
    }

    /**
     * The send helpers below share one shape: a fresh map holding a single key whose value is the
     * result's JSON. An install attribution arrives under installAttribution, a config under
     * config and a deeplink under deeplink.
     */
    public static void sendInstallAttribution(final WrapperResponder wrapperResponder,
                                              final InstallAttribution installAttribution) {
        final JsonMap payload = JsonFactory.create();
        payload.setValue("installAttribution", JsonFactory.toValue(installAttribution.toJson()));

        wrapperResponder.respond(payload.toString());
    }

    public static void sendConfig(final WrapperResponder wrapperResponder,
                                  final SdkConfig sdkConfig) {
        final JsonMap payload = JsonFactory.create();
        payload.setValue("config", JsonFactory.toValue(sdkConfig.toJson()));

        wrapperResponder.respond(payload.toString());
    }

    public static void sendDeeplink(final WrapperResponder wrapperResponder,
                                    final DeeplinkData deeplinkData) {
        final JsonMap payload = JsonFactory.create();
        payload.setValue("deeplink", JsonFactory.toValue(deeplinkData.toJson()));

        wrapperResponder.respond(payload.toString());
    }

    /**
     * Unlike the other helpers, the install ID is stored as a plain string rather than converted
     * JSON, so an ID x is sent as a map with installId set to x.
     */
    public static void sendInstallId(final WrapperResponder wrapperResponder,
                                     final String installId) {
        final JsonMap payload = JsonFactory.create();
        payload.setString("installId", installId);

        wrapperResponder.respond(payload.toString());
    }

    /**
     * Only cmd decides the action. payload is parsed separately in each case that needs it, so
     * commands such as getStarted never read it. A null cmd makes the String switch throw
     * NullPointerException. wrapperSyncResponder may be null; commands that need a reply then log
     * and do nothing.
     */
    public static void dispatch(final Context context, final String cmd,
                                final String payload,
                                final WrapperResponder wrapperSyncResponder) {
        switch (cmd) {
            // These five commands are accepted with no action, so they do not reach the
            // unknown-instruction log in the default branch.
            case "wrapper_enableAppleAtt":
            case "wrapper_enableAppleAppClips":
            case "wrapper_setAppleAttAuthorizationAutoRequest":
            case "wrapper_setAppleAttAuthorizationCustomPrompt":
            case "wrapper_setAppleAttAuthorizationWait":
                break;
            case "wrapper_getStarted": {
                if (wrapperSyncResponder != null) {
                    // The started flag is read on the calling thread, so the reply reflects the
                    // state at dispatch time. Only the delivery to the responder is moved onto
                    // ThreadExecutor.
                    final JsonMap responsePayload = JsonFactory.create();
                    responsePayload.setBoolean("started", Measurement.getInstance().isStarted());
                    ThreadExecutor.getInstance().execute(() -> sendPayload(wrapperSyncResponder, responsePayload));
                } else {
                    logger.f("getStarted", "getStartedListener", null);
                }
                break;
            }
            case "wrapper_registerIdentityLink": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                // value is passed on even when missing. Only a null or empty name stops the
                // command, with a log and no SDK call.
                final String name = payloadObject.getString("name", null);
                final String value = payloadObject.getString("value", null);
                if (StringUtils.isNullOrEmpty(name)) {
                    logger.f("registerIdentityLink", "name", null);
                    return;
                }

                Measurement.getInstance().registerIdentityLink(name, value);
                break;
            }
            case "wrapper_setLogLevel": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String logLevel = payloadObject.getString("logLevel", null);
                if (StringUtils.isNullOrEmpty(logLevel)) {
                    logger.f("setLogLevel", "logLevel", null);
                    return;
                }

                // Only an empty or missing level is rejected here; LogLevel interprets every
                // other string.
                Measurement.getInstance().setLogLevel(LogLevel.fromString(logLevel));
                break;
            }
            // The GUID is chosen in a fixed order: a platform-scoped GUID for the current UI mode,
            // then androidAppGuid, then appGuid, then partnerName. Each start call is followed by
            // a return or the end of the chain, so one dispatch makes at most one start call.
            case "wrapper_start": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                // Every key defaults to the empty string, so isNullOrEmpty treats an absent key
                // and an empty value the same way.
                final String androidMobileAppGuid = payloadObject.getString("androidMobileAppGuid", "");
                final String androidWatchAppGuid = payloadObject.getString("androidWatchAppGuid", "");
                final String androidTvAppGuid = payloadObject.getString("androidTvAppGuid", "");
                final String androidAppGuid = payloadObject.getString("androidAppGuid", "");
                final String appGuid = payloadObject.getString("appGuid", "");
                // The partner value is read from the "partnerName" key and is started through
                // startWithPartnerName rather than startWithAppGuid.
                final String partnerName = payloadObject.getString("partnerName", "");

                try {
                    final UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
                    // A missing UiModeManager is turned into an exception so that it reaches the
                    // same catch as any other failure and falls back to the generic GUIDs below.
                    if (uiModeManager == null) {
                        throw new UnsupportedOperationException("Cannot retrieve UiModeManager");
                    }

                    // Prefer the App GUID scoped to the current platform
                    final int currentModeType = uiModeManager.getCurrentModeType();
                    if (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION && !StringUtils.isNullOrEmpty(androidTvAppGuid)) {
                        Measurement.getInstance().startWithAppGuid(context, androidTvAppGuid);
                        return;
                    }
                    if (currentModeType == Configuration.UI_MODE_TYPE_WATCH && !StringUtils.isNullOrEmpty(androidWatchAppGuid)) {
                        Measurement.getInstance().startWithAppGuid(context, androidWatchAppGuid);
                        return;
                    }
                    // The mobile GUID is the fallback for every mode, including TV or watch when
                    // their own GUID is empty. For example, in TV mode with androidTvAppGuid empty
                    // and androidMobileAppGuid set, the start uses the mobile GUID.
                    if (!StringUtils.isNullOrEmpty(androidMobileAppGuid)) {
                        Measurement.getInstance().startWithAppGuid(context, androidMobileAppGuid);
                        return;
                    }
                } catch (final Throwable ignored) {
                    // A failure while reading the UI mode is only logged. Control continues to the
                    // generic GUID chain instead of abandoning the start.
                    logger.l("start: Failed to determine UI Mode, unable to start with platform scoped App GUID. " + LoggerFactory.describeThrowable(ignored));
                }

                if (!StringUtils.isNullOrEmpty(androidAppGuid)) {
                    Measurement.getInstance().startWithAppGuid(context, androidAppGuid);
                } else if (!StringUtils.isNullOrEmpty(appGuid)) {
                    Measurement.getInstance().startWithAppGuid(context, appGuid);
                } else if (!StringUtils.isNullOrEmpty(partnerName)) {
                    Measurement.getInstance().startWithPartnerName(context, partnerName);
                } else {
                    // When every key is empty, startWithAppGuid is still called with an empty
                    // GUID, so this command still issues a start call.
                    Measurement.getInstance().startWithAppGuid(context, "");
                }
                break;
            }
            case "wrapper_shutdown": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                // deleteData has no default. When the key is missing, the command logs and skips
                // shutdown rather than assuming either choice.
                final Boolean deleteData = payloadObject.getBoolean("deleteData", null);
                if (deleteData == null) {
                    logger.f("shutdown", "deleteData", null);
                    return;
                }

                Measurement.getInstance().shutdown(context, deleteData);
                break;
            }
            case "wrapper_registerDeeplinkWrapperDomain": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String domain = payloadObject.getString("domain", null);
                if (StringUtils.isNullOrEmpty(domain)) {
                    logger.f("registerDeeplinkWrapperDomain", "domain", null);
                    return;
                }

                Measurement.getInstance().registerDeeplinkWrapperDomain(domain);
                break;
            }
            case "wrapper_retrieveInstallId": {
                if (wrapperSyncResponder != null) {
                    // The reply is sent from inside the retrieveDeviceId callback, so the
                    // responder is invoked whenever the SDK supplies the ID, not within this call
                    // path.
                    Measurement.getInstance().retrieveDeviceId((String response) -> sendInstallId(wrapperSyncResponder, response));
                } else {
                    logger.f("retrieveInstallId", "retrievedInstallIdListener", null);
                }
                break;
            }
            case "wrapper_sendEvent": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String eventName = payloadObject.getString("eventName", null);

                final JsonMap eventData = payloadObject.getMap("eventData", false);

                final String eventDataString = payloadObject.getString("eventDataString", null);

                final String androidGooglePlayReceiptData = payloadObject.getString("androidGooglePlayReceiptData", null);
                final String androidGooglePlayReceiptSignature = payloadObject.getString("androidGooglePlayReceiptSignature", null);

                // Only eventName is required. The optional fields read above are discarded when
                // the name is missing.
                if (StringUtils.isNullOrEmpty(eventName)) {
                    logger.f("sendEvent", "eventName", null);
                    return;
                }

                final EventBuilder eventBuilder = EventFactory.create(eventName);

                // An empty eventData map is treated like a missing one, so a payload of {} sets no
                // data.
                if ((eventData != null) && (eventData.length() > 0)) {
                    eventBuilder.setData(eventData.toJsonObject());
                }

                // eventDataString is applied independently of eventData. A payload with both calls
                // setData and then setDataString on the same builder.
                if (!StringUtils.isNullOrEmpty(eventDataString)) {
                    eventBuilder.setDataString(eventDataString);
                }

                // The receipt needs both parts. If the data is present but the signature is empty,
                // neither is passed on.
                if (!StringUtils.isNullOrEmpty(androidGooglePlayReceiptData) && !StringUtils.isNullOrEmpty(androidGooglePlayReceiptSignature)) {
                    eventBuilder.setGooglePlayReceipt(androidGooglePlayReceiptData, androidGooglePlayReceiptSignature);
                }

                eventBuilder.send();
                break;
            }
            case "wrapper_processDeeplink": {
                // The responder is checked before the payload is parsed, so without one the path
                // and timeout are never read.
                if (wrapperSyncResponder != null) {
                    final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                    final String url = payloadObject.getString("path", null);

                    // The presence of a timeout selects processDeeplink over
                    // processDeeplinkWithDefaultTimeout. The path itself is not validated before
                    // either call.
                    final Double timeout = payloadObject.getDouble("timeout", null);

                    // Every deeplink result delivered to this listener is wrapped by sendDeeplink
                    // under the deeplink key.
                    final DeeplinkListener listener = (final DeeplinkData deeplinkData) -> {
                        sendDeeplink(wrapperSyncResponder, deeplinkData);
                    };

                    if (timeout != null) {
                        Measurement.getInstance().processDeeplink(url, timeout, listener);
                    } else {
                        Measurement.getInstance().processDeeplinkWithDefaultTimeout(url, listener);
                    }
                } else {
                    logger.f("processDeeplink", "processedDeeplinkListener", null);
                }
                break;
            }
            case "wrapper_registerPrivacyProfile": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String name = payloadObject.getString("name", null);
                final JsonList keys = payloadObject.getList("keys", true);
                if (StringUtils.isNullOrEmpty(name)) {
                    logger.f("registerPrivacyProfile", "name", null);
                    return;
                }

                // The JsonList of keys is converted with ListConverter, and registerPrivacyProfile
                // receives it in that converted form.
                Measurement.getInstance().registerPrivacyProfile(name, ListConverter.fromJsonList(keys));
                break;
            }
            case "wrapper_setPrivacyProfileEnabled": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String name = payloadObject.getString("name", null);
                // Unlike the other boolean commands, a missing enabled is not rejected. It
                // defaults to false, so a payload with only a name disables the profile.
                final boolean enabled = payloadObject.getBoolean("enabled", false);
                if (StringUtils.isNullOrEmpty(name)) {
                    logger.f("setPrivacyProfileEnabled", "name", null);
                    return;
                }

                Measurement.getInstance().setPrivacyProfileEnabled(name, enabled);
                break;
            }
            case "wrapper_augmentDeferredDeeplinkPrefetch": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                // This command reuses the name and value keys. name carries the URL, which is
                // required; value carries the query, which may be missing and is passed as null.
                final String url = payloadObject.getString("name", null);
                final String query = payloadObject.getString("value", null);
                if (StringUtils.isNullOrEmpty(url)) {
                    logger.f("augmentDeferredDeeplinkPrefetch", "name", null);
                    return;
                }

                Measurement.getInstance().augmentDeferredDeeplinkPrefetch(url, query);
                break;
            }
            case "wrapper_setConfigCompletedListener": {
                if (wrapperSyncResponder != null) {
                    Measurement.getInstance().setConfigCompletedHandler((final SdkConfig sdkConfig) -> {
                        sendConfig(wrapperSyncResponder, sdkConfig);
                    });
                } else {
                    // With no responder the handler is set to null, so any handler registered by
                    // an earlier call is replaced.
                    Measurement.getInstance().setConfigCompletedHandler(null);
                }
                break;
            }
            case "wrapper_registerCustomValue": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String key = payloadObject.getString("name", null);
                // value is read before the key is checked, but it is only used once the key passes
                // validation.
                final ParamValue value = payloadObject.getValue("value", true);
                if (StringUtils.isNullOrEmpty(key)) {
                    logger.f("registerCustomValue", "name", null);
                    return;
                }

                // The type is checked in the order boolean, number, string. Every number becomes a
                // double, so 3 is passed as 3.0. Any other JSON type falls through to
                // registerCustomStringValue with null.
                if (value.isBoolean()) {
                    Measurement.getInstance().registerCustomBoolValue(key, value.asBoolean());
                } else if (value.isNumber()) {
                    Measurement.getInstance().registerCustomNumberValue(key, value.asDouble());
                } else if (value.isString()) {
                    Measurement.getInstance().registerCustomStringValue(key, value.asString());
                } else {
                    Measurement.getInstance().registerCustomStringValue(key, null);
                }
                break;
            }
            case "wrapper_retrieveInstallAttribution": {
                if (wrapperSyncResponder != null) {
                    // As with the install ID, the reply is sent from the SDK's callback and
                    // wrapped by sendInstallAttribution.
                    Measurement.getInstance().retrieveInstallAttribution((final InstallAttribution installAttribution) -> {
                        sendInstallAttribution(wrapperSyncResponder, installAttribution);
                    });
                } else {
                    logger.f("retrieveInstallAttribution", "retrievedInstallAttributionListener", null);
                }
                break;
            }
            case "wrapper_registerEventDefaultParameter": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String key = payloadObject.getString("name", null);
                final ParamValue value = payloadObject.getValue("value", true);
                if (StringUtils.isNullOrEmpty(key)) {
                    logger.f("registerEventDefaultParameter", "name", null);
                    return;
                }

                // The same type split as custom values, routed to the default Bool, Number and
                // String parameter calls. Unsupported types reach the String one with null.
                if (value.isBoolean()) {
                    Measurement.getInstance().registerDefaultBoolParameter(key, value.asBoolean());
                } else if (value.isNumber()) {
                    Measurement.getInstance().registerDefaultNumberParameter(key, value.asDouble());
                } else if (value.isString()) {
                    Measurement.getInstance().registerDefaultStringParameter(key, value.asString());
                } else {
                    Measurement.getInstance().registerDefaultStringParameter(key, null);
                }
                break;
            }

            case "wrapper_setAppLimitAdTracking": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                // A missing enabled is rejected rather than defaulted. Otherwise the boxed value
                // is unboxed into setLatEnabled.
                final Boolean enabled = payloadObject.getBoolean("enabled", null);
                if (enabled == null) {
                    logger.f("setAppLimitAdTracking", "enabled", null);
                    return;
                }

                Measurement.getInstance().setLatEnabled(enabled);
                break;

            }

            case "wrapper_setIntelligentConsentGranted": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final Boolean granted = payloadObject.getBoolean("granted", null);
                // Follows the same pattern as the flag above: without granted, no consent call is
                // made in either direction.
                if (granted == null) {
                    logger.f("setIntelligentConsentGranted", "granted", null);
                    return;
                }

                Measurement.getInstance().setIntelligentConsentGranted(granted);
                break;
            }

            case "wrapper_setSleep": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final Boolean enabled = payloadObject.getBoolean("enabled", null);
                // A missing enabled skips setSleep entirely, so this command changes nothing when
                // the flag is absent.
                if (enabled == null) {
                    logger.f("setSleep", "enabled", null);
                    return;
                }

                Measurement.getInstance().setSleep(enabled);
                break;
            }

            case "wrapper_registerCustomDeviceIdentifier": {
                final JsonMap payloadObject = JsonFactory.parseMap(payload, true);

                final String name = payloadObject.getString("name", null);
                final String value = payloadObject.getString("value", null);

                // value may be missing and is passed as null. Only a null or empty name blocks the
                // registration.
                if (StringUtils.isNullOrEmpty(name)) {
                    logger.f("registerCustomDeviceIdentifier", "name", null);
                    return;
                }

                Measurement.getInstance().registerCustomDeviceIdentifier(name, value);
                break;
            }
            default: {
                // Unrecognised commands are logged and ignored rather than thrown, so dispatch
                // does not fail on an unknown name.
                logger.m("Unknown instruction: " + cmd);
                break;
            }
        }
    }
}
