package app.dependency;

/**
 * Told each time its dependency turns ready and lets waiting jobs go.
 */
public interface WrapperResponder
{
    void onReady();
}
