package app.dependency;

/**
 * Whether a dependency lets the jobs that wait on it run: ready, blocked, or ready after a delay.
 * Made by WaitStates.
 */
public final class WaitState
{
    public final boolean ready;
    /** When not ready: above 0, the dependency is asked again after this long. */
    public final long waitMillis;

    WaitState(final boolean ready, final long waitMillis)
    {
        this.ready = ready;
        this.waitMillis = waitMillis;
    }
}
