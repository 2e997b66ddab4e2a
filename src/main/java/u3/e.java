package u3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface e
{
    @NonNull i getContext();

    /**
     * The value passed here may be null.
     */
    void resumeWith(@Nullable Object value);
}
