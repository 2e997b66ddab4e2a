package app.consent;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * Stores the last working and the last failing time of a host.
 */
@SuppressWarnings( "GrazieInspection" )
public interface HostTimingApi
{
	@NonNull
	JsonMap toJson();

	long getFailingTimeMillis();

	@NonNull
	String getHost();

	boolean hasTiming();

	/**
	 * True when timed and the last success is not older than the last failure.
	 */
	boolean isWorking();

	long getWorkingTimeMillis();

	long getMaxTimeMillis();
}
