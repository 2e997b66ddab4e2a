/*
 * Read-only view of a send request: its JSON form, type, HTTP method, attempts, retry settings,
 * start time and expiry.
 */
package app.consent;

import androidx.annotation.NonNull;

import json.JsonMap;

public interface TransmitRequest
{
	@NonNull
	JsonMap toJson();


	boolean isRetryable();

	long getRetryDelay();

	@NonNull
	PayloadType getType();

	@NonNull
	HttpMethod getMethod();

	@SuppressWarnings( "unused" )
	int getAttempts();

	long getStartTime();

	long getExpiry();
}
