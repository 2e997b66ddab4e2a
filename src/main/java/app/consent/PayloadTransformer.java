/*
 * Maps one payload source to a replacement, which may be null.
 */
package app.consent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PayloadTransformer
{
	@Nullable
	PayloadSource transform( @NonNull PayloadSource entry );
}
