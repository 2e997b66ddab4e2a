package app.job;

/**
 * Job names, categories and the dependency names jobs wait on. A dependency names a job (it is
 * satisfied once that job has finished) or a JobDefinition.
 */
public final class JobConstants
{
    public static final String CATEGORY_BASE = "base";
    public static final String CATEGORY_STORE = "store";
    public static final String CATEGORY_DEEPLINK = "deeplink";
    public static final String CATEGORY_DEFERRED = "deferred";

    /** Jobs of this group start even while the SDK sleeps. */
    public static final String GROUP_CONTROL = "control";

    public static final String JOB_NAME_CONFIG = "Config";
    public static final String JOB_NAME_STARTUP = "Startup";
    public static final String JOB_NAME_ATTEMPT_COUNT = "AttemptCount";
    public static final String JOB_NAME_STORE_PAIR = "StorePair";
    public static final String JOB_NAME_STORE_VALUE = "StoreValue";
    public static final String JOB_NAME_STANDARD_DEEPLINK = "StandardDeeplink";
    public static final String JOB_NAME_DEFERRED_DEEPLINK = "DeferredDeeplink";
    public static final String JOB_NAME_DEEPLINK_BASE = "DeeplinkBase";
    public static final String JOB_NAME_RETRIEVE_DEVICE_ID = "RetrieveDeviceId";
    public static final String JOB_NAME_GOOGLE_REFERRER = "GoogleReferrer";
    public static final String JOB_NAME_ADVERTISING_ID = "AdvertisingId";
    public static final String JOB_NAME_APP_SET_ID = "AppSetId";

    /** The SDK is initialised once the startup job (config fetched, install sent) has finished. */
    public static final String DEPENDENCY_SDK_INIT = JOB_NAME_STARTUP;
    /** Queued payloads go out only after the install. */
    public static final String DEPENDENCY_PAYLOAD_QUEUE = JOB_NAME_STARTUP;
    /** The install attribution can be asked for once the install is sent. */
    public static final String DEPENDENCY_INSTALL_ATTRIBUTION = JOB_NAME_STARTUP;
    /** Deeplinks wait for the deeplink base dependency. */
    public static final String DEPENDENCY_DEFERRED_DEEPLINK = JOB_NAME_DEEPLINK_BASE;

    private JobConstants()
    {
    }
}
