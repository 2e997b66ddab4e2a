package api;

/**
 * Receives each AnalyticsEvent2 passed to onEvent; no result is returned.
 */
public interface EventListener {
    void onEvent(AnalyticsEvent2 event);
}
