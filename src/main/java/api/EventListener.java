package api;

/**
 * Receives each AnalyticsEvent passed to onEvent; no result is returned.
 */
public interface EventListener {
    void onEvent(AnalyticsEvent event);
}
