package com.kochava.measurement.googletracking;

public final class BuildConfig
{
	// Release Details
	public static final boolean DEBUG = false;
	public static final String SDK_VERSION = "6.0.0";
	public static final long SDK_BUILD_TIME_MILLIS = 1765473214597L;
	
	// Target Details
	public static final String LIBRARY_PACKAGE_NAME = "com.kochava.measurement.googletracking";
	public static final String BUILD_TYPE = "release";
	
	public static final String SDK_COMPANY = "KVA";
	public static final String SDK_NAME = "Android.Measurement";
	public static final String SDK_MODULE_NAME = "GoogleTracking";
	public static final String SDK_VERSION_DECLARATION = "!SDK-VERSION-STRING!:com.kochava.measurement:GoogleTracking:release:6.0.0";
	public static final String SDK_DEPENDENCIES = "[{\"name\":\"GoogleAdsIdentifier\",\"path\":\"com.google.android.gms.ads.identifier.AdvertisingIdClient\"}]";
	public static final String SDK_URLS = "[{\"ids\":[\"install\",\"update\",\"identityLink\",\"session_begin\",\"session_end\",\"event\"],\"urls\":[\"TryRoom";
	public static final String SDK_CAPABILITIES = "[31]";
	public static final String SDK_PERMISSIONS = "[]";
}
