/*
 * Immutable record of one host's last success time and last failure time, which converts to and
 * from a JSON map. hasTiming, isWorking and getMaxTimeMillis derive the host's state from the two
 * times, and PayloadManager uses that state to rank hosts and to decide on retries.
 */
package app.consent;

import androidx.annotation.NonNull;

import json.JsonFactory;
import json.JsonList;
import json.JsonMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the last working and the last failing time of a host.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class HostTiming implements HostTimingApi
{
	public final String host;
	public final long workingTimeMillis;
	public final long failingTimeMillis;

	public HostTiming(
		@NonNull final String host,
		final long workingTimeMillis,
		final long failingTimeMillis )
	{
		this.host = host;
		// Negative times are clamped to 0, so 0 means "never" and is also the lowest value; for
		// example, -5 becomes 0 and hasTiming then ignores it.
		this.workingTimeMillis = Math.max( 0, workingTimeMillis );
		this.failingTimeMillis = Math.max( 0, failingTimeMillis );
	}

	@NonNull
	public static HostTimingApi create(
		@NonNull final String host,
		final long workingTimeMillis,
		final long failingTimeMillis )
	{
		return new HostTiming( host, workingTimeMillis, failingTimeMillis );
	}

	@NonNull
	public static HostTimingApi fromJson( @NonNull final JsonMap data )
	{
		// Missing keys default to an empty host and zero times, so a partial map still yields a
		// timing that reports no activity.
		final String host = data.getString( "host", "" );
		final long workingTimeMillis = data.getLong( "working_time_millis", 0L );
		final long failingTimeMillis = data.getLong( "failing_time_millis", 0L );
		return create( host, workingTimeMillis, failingTimeMillis );
	}

	@SuppressWarnings( "unused" )
	@NonNull
	public static List<HostTimingApi> listFromJson( @NonNull final JsonList data )
	{
		final List<HostTimingApi> items = new ArrayList<>();
		for( int i = 0; i < data.length(); i++ )
		{
			final JsonMap item = data.getMap( i, false );
			// Entries that are not maps are skipped, so the result can be shorter than the input
			// list.
			if( item == null ) { continue; }
			items.add( fromJson( item ) );
		}
		return items;
	}

	@SuppressWarnings( { "SpellCheckingInspection", "unused" } )
	@NonNull
	public static JsonList toJsonArray( @NonNull final List<HostTimingApi> items )
	{
		final JsonList array = JsonFactory.createList();
		for( final HostTimingApi item : items )
		{
			// Null items are skipped rather than written as empty entries.
			if( item == null ) { continue; }
			array.addMap( item.toJson(), true );
		}
		return array;
	}

	@Override
	@NonNull
	public JsonMap toJson()
	{
		final JsonMap data = JsonFactory.create();
		data.setString( "host", this.host );
		data.setLong( "working_time_millis", this.workingTimeMillis );
		data.setLong( "failing_time_millis", this.failingTimeMillis );
		return data;
	}

	@Override
	public long getFailingTimeMillis()
	{
		return failingTimeMillis;
	}

	@Override
	@NonNull
	public String getHost()
	{
		return host;
	}

	@Override
	public boolean hasTiming()
	{
		// A host whose two times are both zero has never been marked as working or failing.
		return workingTimeMillis != 0 || failingTimeMillis != 0;
	}

	@Override
	public boolean isWorking()
	{
		// A tie counts as working, so a success and a failure both stamped at 1000 give true; a
		// host with no timing is never working.
		return hasTiming() && workingTimeMillis >= failingTimeMillis;
	}

	@Override
	public long getWorkingTimeMillis()
	{
		return workingTimeMillis;
	}

	@Override
	public long getMaxTimeMillis()
	{
		// This is the most recent event of either kind. selectBestUri sorts on it to choose the
		// host that was touched longest ago.
		return Math.max( workingTimeMillis, failingTimeMillis );
	}
}
