/*
 * Resumes a suspended computation with a value and exposes its coroutine context.
 */
package u3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.coroutines.CoroutineContext;

public interface Continuation
{
    @NonNull CoroutineContext getContext();

    void resumeWith(@Nullable Object value);
}
