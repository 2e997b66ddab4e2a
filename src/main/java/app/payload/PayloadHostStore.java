/*
 * Timing records are kept per host in memory, and the whole set is mirrored to storage as one JSON
 * list on every change. loadValues replaces the memory from storage, resetValues(true) clears only
 * the memory, and every method holds the store's lock.
 */
package app.payload;

import androidx.annotation.NonNull;

import app.consent.HostTiming;
import app.consent.HostTimingApi;

import json.JsonFactory;
import json.JsonMap;

import storage.Storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PayloadHostStore extends AbstractResettable implements HostRegistry
{
    /**
     * Insertion order is kept, so the stored list follows the order in which hosts were first set.
     */
    private final Map<String, HostTimingApi> timings = new LinkedHashMap<>();

    public PayloadHostStore(@NonNull final Storage storage)
    {
        super(storage);
    }

    @Override
    public synchronized void loadValues()
    {
        timings.clear();
        for (final HostTimingApi timing : HostTiming.listFromJson(storage.getJson("preferences.host_timings", true).getList("hosts", true))) {
            timings.put(timing.getHost(), timing);
        }
    }

    @Override
    public synchronized void resetValues(final boolean isReset)
    {
        if (isReset) {
            timings.clear();
        }
    }

    @NonNull
    @Override
    public synchronized HostTimingApi getHostTiming(@NonNull final String host)
    {
        final HostTimingApi timing = timings.get(host);
        // An unknown host gets a fresh timing with both values 0, which is not stored.
        return timing != null ? timing : HostTiming.create(host, 0L, 0L);
    }

    @Override
    public synchronized void setHostTiming(@NonNull final HostTimingApi timing)
    {
        // A timing for a host already held replaces the old one, then the full map is written
        // again.
        timings.put(timing.getHost(), timing);
        final JsonMap json = JsonFactory.create();
        json.putList("hosts", HostTiming.toJsonArray(new ArrayList<>(timings.values())));
        storage.putJson("preferences.host_timings", json);
    }
}
