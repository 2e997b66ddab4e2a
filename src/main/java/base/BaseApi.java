package base;

import androidx.annotation.Nullable;

/**
 * A store that loads in the background and can be shut down.
 */
public interface BaseApi
{
    /** Loads on the IO queue, then runs the callback there. */
    void loadAsync(@Nullable Runnable onLoaded);

    /** Waits for the load; with deleteData everything stored is deleted. */
    void shutdown(boolean deleteData);
}
