/*
 * Contract for sending payloads: three lists of URL records set the targets, transmit sends one
 * source on a worker thread and returns its result, and shutdown ends use of the sender.
 */
package app.consent;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.network.PayloadResult;
import storage.ProfileRecord;

import java.util.List;

public interface PayloadSender
{
	void setPrimaryUrls( @Nullable List<ProfileRecord> primaryUrls );

	void setSecondaryUrls( @Nullable List<ProfileRecord> secondaryUrls );

	void setFallbackUrls( @Nullable List<ProfileRecord> fallbackUrls );

	@WorkerThread
	@NonNull
	PayloadResult transmit(
		long currentTimeMillis,
		@NonNull PayloadSource source,
		@NonNull Context context,
		int attemptCount );

	@WorkerThread
	void shutdown();
}
