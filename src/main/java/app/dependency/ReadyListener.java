package app.dependency;

/**
 * Told each time its dependency turns ready and lets waiting jobs go.
 */
public interface ReadyListener
{
    void onReady();
}
