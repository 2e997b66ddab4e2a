package store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A persistent first-in first-out queue of strings with a capacity.
 */
public interface StorageQueue
{
    /** A disabled queue deletes what it holds and takes nothing more until enabled again. */
    void setEnabled(boolean enabled);

    boolean isEmpty();

    /** When the oldest entry was added, or 0 when empty. */
    long getOldestTime();

    /** False when the queue is disabled or full. */
    boolean add(@NonNull String entry);

    /** Puts an entry back at the head, replacing the head if it is the same entry. */
    void restore(@NonNull String entry);

    @Nullable
    String get();

    /** Replaces each entry by the function's result; a null result drops the entry. */
    void updateAll(@NonNull Updater updater);

    int length();

    void remove();

    void removeAll();

    void addListener(@NonNull StorageQueueListener listener);

    interface Updater
    {
        @Nullable
        String update(@NonNull String entry);
    }
}
