package api;

import org.json.JSONObject;

/**
 * Every with* method returns an AnalyticsEvent2, so calls can be chained.
 */
public interface AnalyticsEvent2 {

    // Builder pattern
    AnalyticsEvent2 withName(String name);
    AnalyticsEvent2 withLabel(String label);
    AnalyticsEvent2 withValue(double value);

    AnalyticsEvent2 withCategory(String category);

    String getEventName();

    JSONObject getData();

    void send();
}
