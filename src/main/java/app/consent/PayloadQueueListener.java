/*
 * Callback told which storage action changed a payload queue; it may run on any thread.
 */
package app.consent;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import store.StorageQueueAction;

public interface PayloadQueueListener
{
	@AnyThread
	void onQueueChanged( @NonNull PayloadQueue payloadQueue, @NonNull StorageQueueAction action );
}
