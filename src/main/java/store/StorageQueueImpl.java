/*
 * Keeps queue entries in memory as maps of add time and string, loaded once from a preferences
 * file when built and written back in full after each change. All reads and changes hold the
 * object's lock; add, updateAll, remove and removeAll notify listeners only after releasing it. A
 * full or disabled queue refuses new entries, and disabling also clears what is held.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.MeasurementCore;
import json.JsonFactory;
import json.JsonList;
import json.JsonMap;
import util.ListConverter;
import util.TimeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * StorageQueue kept in a SharedPreferences file as a JSON list of {time, data} entries.
 */
public final class StorageQueueImpl implements StorageQueue
{
    /**
     * Used twice: as the preferences key and as the list key inside the stored root map, so the
     * file holds {"queue": [{"time": ..., "data": ...}, ...]}.
     */
    private static final String KEY = "queue";

    @NonNull private final SharedPreferences preferences;
    /**
     * Compared with the entry count in add, e.g. a capacity of 2 with two entries held makes the
     * next add return false.
     */
    private final int capacity;
    private final List<JsonMap> entries = new ArrayList<>();
    /**
     * Guarded by its own lock rather than the queue's, so addListener never waits on queue work;
     * notifyListeners iterates over a copy.
     */
    private final List<StorageQueueListener> listeners = Collections.synchronizedList(new ArrayList<>());
    private boolean enabled = true;

    private StorageQueueImpl(@NonNull final Context context, @NonNull final String namespace, final int capacity)
    {
        this.preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
        this.capacity = capacity;
        // Parses the stored root map and takes its "queue" list, the form save writes.
        final JsonList stored = JsonFactory.parseMap(preferences.getString(KEY, null), true).getList(KEY, true);
        for (int i = 0; i < stored.length(); i++) {
            final JsonMap entry = stored.getMap(i, false);
            // Elements read back as null are skipped, so only map entries are loaded.
            if (entry != null) {
                entries.add(entry);
            }
        }
    }

    @NonNull
    public static StorageQueue build(@NonNull final Context context, @NonNull final MeasurementCore core,
                                     @NonNull final String namespace, final int capacity)
    {
        return new StorageQueueImpl(context, namespace, capacity);
    }

    @Override
    public void setEnabled(final boolean enabled)
    {
        synchronized (this) {
            this.enabled = enabled;
        }
        // removeAll runs outside the lock above, so disabling also saves the empty list and
        // notifies RemoveAll; enabling again brings nothing back.
        if (!enabled) {
            removeAll();
        }
    }

    @Override
    public synchronized boolean isEmpty()
    {
        return entries.isEmpty();
    }

    @Override
    public synchronized long getOldestTime()
    {
        // An entry with no readable "time" also gives 0.
        return entries.isEmpty() ? 0L : entries.get(0).getLong("time", 0L);
    }

    @Override
    public boolean add(@NonNull final String entry)
    {
        synchronized (this) {
            if (!enabled || entries.size() >= capacity) {
                return false;
            }
            final JsonMap item = JsonFactory.create();
            // Stamped when the entry is added; restore and updateAll change only "data", so this
            // time stays with the entry.
            item.setLong("time", TimeFormat.currentTimeMillis());
            item.setString("data", entry);
            entries.add(item);
            save();
        }
        notifyListeners(StorageQueueAction.Add);
        return true;
    }

    @Override
    public synchronized void restore(@NonNull final String entry)
    {
        if (!entries.isEmpty()) {
            // Overwrites the head's data but keeps its time, so getOldestTime still reports the
            // head's first add; on an empty queue nothing is stored and restore does not notify.
            entries.get(0).setString("data", entry);
            save();
        }
    }

    @Nullable
    @Override
    public synchronized String get()
    {
        return entries.isEmpty() ? null : entries.get(0).getString("data", null);
    }

    @Override
    public void updateAll(@NonNull final Updater updater)
    {
        synchronized (this) {
            final List<JsonMap> updated = new ArrayList<>();
            for (final JsonMap entry : entries) {
                // An entry without "data" reaches the updater as an empty string.
                final String data = updater.update(entry.getString("data", ""));
                if (data != null) {
                    entry.setString("data", data);
                    // Kept entries are the same map objects in their old order, so their times
                    // survive and only dropped ones leave gaps.
                    updated.add(entry);
                }
            }
            entries.clear();
            entries.addAll(updated);
            // Saved and followed by an Update notice even when the updater changed nothing.
            save();
        }
        notifyListeners(StorageQueueAction.Update);
    }

    @Override
    public synchronized int length()
    {
        return entries.size();
    }

    @Override
    public void remove()
    {
        synchronized (this) {
            if (entries.isEmpty()) {
                // An empty queue returns here, so no save happens and no Remove is reported.
                return;
            }
            entries.remove(0);
            save();
        }
        notifyListeners(StorageQueueAction.Remove);
    }

    @Override
    public void removeAll()
    {
        synchronized (this) {
            entries.clear();
            save();
        }
        notifyListeners(StorageQueueAction.RemoveAll);
    }

    @Override
    public void addListener(@NonNull final StorageQueueListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Callers run this inside their synchronized blocks, so the file is written in the same order
     * as the memory changes.
     */
    private void save()
    {
        final JsonList list = JsonFactory.createList();
        for (final JsonMap entry : entries) {
            list.addMap(entry, false);
        }
        final JsonMap root = JsonFactory.create();
        root.putList(KEY, list);
        // commit writes synchronously, and each change rewrites the whole list, so the cost of a
        // save grows with the queue's length.
        preferences.edit().putString(KEY, root.toString()).commit();
    }

    private void notifyListeners(final StorageQueueAction action)
    {
        // Iterates a snapshot, so a listener added during notification does not disturb the loop
        // and is first called on the next change.
        for (final StorageQueueListener listener : ListConverter.copy(listeners)) {
            listener.onStorageQueueChanged(this, action);
        }
    }
}
