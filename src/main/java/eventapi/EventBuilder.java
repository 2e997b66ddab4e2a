package eventapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.measurement.base.Measurement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the host builds and sends: its name and data, as {"event_name", "event_data"}.
 */
public final class EventBuilder
{
    @NonNull private final String eventName;
    @NonNull private final JSONObject data = new JSONObject();

    public EventBuilder(@NonNull final String eventName)
    {
        this.eventName = eventName;
        put("event_name", eventName);
        put("event_data", new JSONObject());
    }

    @NonNull
    public String getEventName()
    {
        return eventName;
    }

    /** The event as sent: its name and data. */
    @NonNull
    public JSONObject getData()
    {
        return data;
    }

    @NonNull
    public EventBuilder setData(@Nullable final JSONObject eventData)
    {
        put("event_data", eventData != null ? eventData : new JSONObject());
        return this;
    }

    /** Data given as text, sent as it is. */
    @NonNull
    public EventBuilder setDataString(@Nullable final String eventData)
    {
        put("event_data_string", eventData);
        return this;
    }

    @NonNull
    public EventBuilder setGooglePlayReceipt(@NonNull final String receiptData, @NonNull final String receiptSignature)
    {
        final JSONObject receipt = new JSONObject();
        try {
            receipt.put("data", receiptData);
            receipt.put("signature", receiptSignature);
        } catch (final JSONException e) {
            return this;
        }
        put("receipt", receipt);
        return this;
    }

    public void send()
    {
        Measurement.getInstance().sendWithEvent(this);
    }

    private void put(final String key, final Object value)
    {
        try {
            data.put(key, value);
        } catch (final JSONException e) {
            // Only non-finite numbers are refused; none are put here.
        }
    }
}
