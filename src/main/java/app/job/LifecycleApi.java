package app.job;

public interface LifecycleApi
{
    /** True while the SDK sleeps. */
    boolean isStopped();

    /** Sleeps or wakes the SDK. */
    void setStopped(boolean stopped);
}
