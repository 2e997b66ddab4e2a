/*
 * Names a payload kind by its key and gives its default URI.
 */
package app.consent;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface PayloadEndpoint
{
	@NonNull
	String getKey();

	@NonNull
	Uri getUri();
}
