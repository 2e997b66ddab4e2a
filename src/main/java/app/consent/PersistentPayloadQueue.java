/*
 * Payload queue backed by a storage queue, which stores each payload as the string form of its
 * JSON and parses it back into a Payload on read. Each queue method delegates to the store under
 * this object's lock. Listeners are kept in a synchronized list. On the first addListener this
 * object registers itself with the store, and each store change is then forwarded to a snapshot of
 * the listeners, with this queue named as the source.
 */
package app.consent;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonFactory;
import core.MeasurementCore;
import store.StorageQueue;
import store.StorageQueueAction;
import store.StorageQueueImpl;
import store.StorageQueueListener;
import util.ListConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PersistentPayloadQueue
	implements PayloadQueue, StorageQueueListener
{
	@NonNull public final StorageQueue store;
	@NonNull public final List<PayloadQueueListener> listeners = Collections.synchronizedList( new ArrayList<>() );
	/**
	 * Set once this object has subscribed to the store; because addListener is synchronized, the
	 * store receives at most one subscription from it.
	 */
	public boolean registered = false;

	public PersistentPayloadQueue(
		@NonNull final Context context,
		@NonNull final MeasurementCore measure,
		@NonNull final String namespace,
		@SuppressWarnings( "SameParameterValue" ) final int queueMaxCapacity )
	{
		this.store = StorageQueueImpl.build( context, measure, namespace, queueMaxCapacity );
	}

	public static PayloadQueue create(
		@NonNull final Context context,
		@NonNull final MeasurementCore measure,
		@NonNull final String namespace,
		@SuppressWarnings( "SameParameterValue" ) final int queueMaxCapacity )
	{
		return new PersistentPayloadQueue( context, measure, namespace, queueMaxCapacity );
	}

	@Override
	public synchronized void setEnabled( final boolean enabled )
	{
		this.store.setEnabled( enabled );
	}

	@Override
	public synchronized boolean isEmpty()
	{
		return this.store.isEmpty();
	}

	@Override
	public synchronized long getOldestTime()
	{
		return this.store.getOldestTime();
	}

	@Override
	public synchronized boolean offer( @NonNull final PayloadSource entry )
	{
		// The returned flag is whatever the store's add reports.
		return this.store.add( entry.getPayload().toString() );
	}

	@Override
	public synchronized void addListener( @NonNull final PayloadQueueListener listener )
	{
		// Each listener is kept once and moved to the end.
		this.listeners.remove( listener );
		// Re-adding a listener that is already present moves it to the end, so it is then called
		// after the others.
		this.listeners.add( listener );

		if( !this.registered )
		{
			// Register with the store only once.
			this.store.addListener( this );
			this.registered = true;
		}
	}

	/**
	 * Notifies a copy of {@link #listeners} so the list can change while the listeners are called.
	 */
	@AnyThread
	@Override
	public void onStorageQueueChanged( @SuppressWarnings( "unused" ) @NonNull final StorageQueue queue,
		@NonNull final StorageQueueAction action )
	{
		// This method takes no lock on the queue, so listeners run without that lock held and may
		// call back into the queue.
		final List<PayloadQueueListener> localListeners = ListConverter.copy( this.listeners );

		if( localListeners.isEmpty() ) { return; }

		for( final PayloadQueueListener listener : localListeners )
		{
			listener.onQueueChanged( this, action );
		}
	}

	@SuppressWarnings( "UnusedReturnValue" )
	@Override
	public synchronized void restore( @NonNull final PayloadSource entry )
	{
		this.store.restore( entry.getPayload().toString() );
	}

	@Override
	@Nullable
	public synchronized PayloadSource get()
	{
		final String entry = this.store.get();
		if( entry == null ) { return null; }
		// Each stored string is parsed as a JSON map and wrapped as a Payload; an empty store
		// gives null.
		return Payload.buildWithJson( JsonFactory.parseMap( entry, true ) );
	}


	@Override
	public synchronized void transformEntries( @NonNull final PayloadTransformer transformer )
	{
		this.store.updateAll( ( item ) ->
		{
			final PayloadSource source = transformer.transform(
				Payload.buildWithJson( JsonFactory.parseMap( item, true ) ) );
			// A null from the transformer is handed to the store as null for that item instead of
			// a string.
			if( source == null ) { return null; }
			return source.getPayload().toString();
		} );
	}

	@Override
	public synchronized int length()
	{
		return this.store.length();
	}

	@Override
	public synchronized void remove()
	{
		this.store.remove();
	}

	@Override
	public synchronized void removeAll()
	{
		this.store.removeAll();
	}
}
