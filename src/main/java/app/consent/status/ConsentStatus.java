/*
 * Lists the three answers to a consent request, each with a string key; fromKey maps a key back to
 * its answer.
 */
package app.consent.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum ConsentStatus
{
    NOT_ANSWERED("not_answered"),
    GRANTED("granted"),
    DECLINED("declined");

    @NonNull public final String key;

    ConsentStatus(@NonNull final String key)
    {
        this.key = key;
    }

    /** NOT_ANSWERED for an unknown key. */
    @NonNull
    public static ConsentStatus fromKey(@Nullable final String key)
    {
        // Matching is exact and case-sensitive; a null key matches nothing and so yields
        // NOT_ANSWERED.
        for (final ConsentStatus status : values()) {
            if (status.key.equals(key)) {
                return status;
            }
        }
        return NOT_ANSWERED;
    }
}
