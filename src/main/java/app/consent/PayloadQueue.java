/*
 * Contract of a payload queue: offer adds entries, get returns one or null, restore and
 * transformEntries change stored entries, and listeners hear of changes.
 */
package app.consent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Persistent queue of outgoing payloads.
 */
public interface PayloadQueue
{
	void setEnabled( boolean enabled );

	boolean isEmpty();

	long getOldestTime();

	boolean offer( @NonNull PayloadSource entry );

	void addListener( @NonNull PayloadQueueListener listener );

	void restore( @NonNull PayloadSource entry );

	@SuppressWarnings( "JavadocLinkAsPlainText" )
	@Nullable
	PayloadSource get();

	void transformEntries( @NonNull PayloadTransformer transformer );

	int length();

	void remove();

	void removeAll();
}
