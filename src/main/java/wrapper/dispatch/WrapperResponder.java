package wrapper.dispatch;

import androidx.annotation.NonNull;

/**
 * Takes the JSON replies to a wrapper's instructions.
 */
public interface WrapperResponder
{
    void respond(@NonNull String json);
}
