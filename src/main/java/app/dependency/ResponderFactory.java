package app.dependency;

import androidx.annotation.NonNull;

public final class ResponderFactory
{
    private ResponderFactory()
    {
    }

    /** A responder with nothing to do. */
    @NonNull
    public static ReadyListener create()
    {
        return () -> { };
    }
}
