/*
 * Receives the queue and the kind of change after it is modified.
 */
package store;

import androidx.annotation.NonNull;

public interface StorageQueueListener
{
    void onStorageQueueChanged(@NonNull StorageQueue queue, @NonNull StorageQueueAction action);
}
