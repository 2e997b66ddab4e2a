/*
 * Factory for WaitState, whose constructor is package-private.
 */
package app.dependency;

import androidx.annotation.NonNull;

public final class WaitStates
{
    private WaitStates()
    {
    }

    @NonNull
    public static WaitState ready()
    {
        return new WaitState(true, 0L);
    }

    @NonNull
    public static WaitState blocked()
    {
        return new WaitState(false, 0L);
    }

    @NonNull
    public static WaitState waitFor(final long millis)
    {
        // A zero or negative wait means ready now, so waitFor(0) equals ready(), while
        // waitFor(500) blocks and asks for a recheck after 500 ms.
        return millis <= 0 ? ready() : new WaitState(false, millis);
    }
}
