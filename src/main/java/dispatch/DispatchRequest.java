package dispatch;

import androidx.annotation.NonNull;

/**
 * One request being built: its id is the SDK start's request id.
 */
public final class DispatchRequest
{
    @NonNull private final String id;

    public DispatchRequest(@NonNull final String id)
    {
        this.id = id;
    }

    @NonNull
    public String getId()
    {
        return id;
    }
}
