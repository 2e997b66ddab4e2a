package com.kochava.measurement.base;

public final class BuildConfig
{
    /**
     * Company this module was built by.
     */
    public static final String SDK_COMPANY = "KVA";

    /**
     * The SDK name.
     */
    public static final String SDK_NAME = "Android.Measurement";

    /**
     * The module name.
     */
    public static final String SDK_MODULE_NAME = "Base";

    /**
     * The SDK version.
     */
    public static final String SDK_VERSION = "6.0.0";

    /**
     * Marker string identifying the version, logged when the SDK starts.
     */
    public static final String SDK_VERSION_DECLARATION =
            "!SDK-VERSION-STRING!:com.kochava.measurement:Base:release:6.0.0";

    /**
     * The protocol version.
     */
    public static final String SDK_PROTOCOL = "20";

    /**
     * Millis since Jan 1 1970 when the SDK was built.
     */
    public static final long SDK_BUILD_TIME_MILLIS = 1765473017439L;

    /**
     * Encoded JSON declaring the permissions this library uses.
     */
    public static final String SDK_PERMISSIONS = "[{\"name\":\"AccessNetworkState\",\"path\":\"android.permission.ACCESS_NETWORK_STATE\"}]";

    /**
     * Encoded JSON declaring the libraries this library depends on.
     */
    public static final String SDK_DEPENDENCIES = "[]";

    /**
     * Encoded JSON declaring the URLs this library uses, grouped by id.
     */
    public static final String SDK_URLS = "[{\"id\":\"config\",\"urls\":[\"TryRoom";

    /**
     * Encoded JSON list of the feature ids this library supports.
     */
    public static final String SDK_CAPABILITIES = "[3,4,5,6,7,8,9,10,13,14,15,17,18,19,22,26]";

    public static final String LIBRARY_PACKAGE_NAME = "com.kochava.measurement.base";

    public static final String URL_INSTALL = "http://=";
    public static final String URL_UPDATE = "http://=";
    public static final String URL_CLICK = "http://=";
    public static final String URL_IDENTITY_LINK = "http://=";
    public static final String URL_EVENT = "http://=";
    public static final String URL_SESSION_BEGIN = "http://=";
    public static final String URL_SESSION_END = "http://=";
    public static final String URL_CONFIG = "http://=";
    public static final String URL_GET_ATTRIBUTION = "http://=";
    public static final String URL_SMARTLINK = "https://smart.link/v1/links-sdk";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";

    public static final String PROFILE_NAME = "com.kochava.measurement.base.profile";

    public static final String PROFILE_CLICKS_QUEUE_NAME = "com.kochava.measurement.base.profile.clicks_queue";
    public static final String PROFILE_EVENTS_QUEUE_NAME = "com.kochava.measurement.base.profile.events_queue";
    public static final String PROFILE_IDENTITYLINK_QUEUE_NAME = "com.kochava.measurement.base.profile.identitylink_queue";
    public static final String PROFILE_SESSION_QUEUE_NAME = "com.kochava.measurement.base.profile.session_queue";
    public static final String PROFILE_UPDATES_QUEUE_NAME = "com.kochava.measurement.base.profile.updates_queue";

    public static final int PROFILE_QUEUE_MAX_COUNT = 100;
}
