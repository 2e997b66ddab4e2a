package api;

import org.json.JSONObject;

/**
 * Every with* method returns an AnalyticsEvent, so calls can be chained.
 */
public interface AnalyticsEvent {

    // Builder pattern
    AnalyticsEvent withName(String name);
    AnalyticsEvent withLabel(String label);
    AnalyticsEvent withValue(double value);

    AnalyticsEvent withCategory(String category);

    String getEventName();

    JSONObject getData();

    void send();
}
