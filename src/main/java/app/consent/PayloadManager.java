/*
 * Sends payloads and chooses the URL each one goes to. The three set...Urls calls store record
 * lists and rebuild one candidate list in primary, secondary, fallback order. transmit checks the
 * privacy blocklist, resolves a URL from the first matching candidate record and sends the
 * payload. It then stamps a success or failure time for the chosen host in the profile's host
 * registry. Those timings steer selectBestUri on later sends and decide whether a failed send is
 * retried at once with another URL.
 */
package app.consent;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import json.JsonFactory;
import network.PayloadResults;
import app.network.PayloadResult;
import app.payload.ProfileApi;
import com.kochava.core.log.internal.ClassLoggerApi;
import logging.LoggerFactory;
import privacy.PrivacyProfileManager;
import util.StringUtils;
import util.TimeFormat;
import storage.ProfileRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class PayloadManager
	implements PayloadSender
{
	public static final ClassLoggerApi LOG = LoggerFactory.getInstance().buildClassLogger( "Base", "PayloadManager" );

	@NonNull public final ProfileApi profile;
	@NonNull public final PrivacyProfileManager blocklist;
	/**
	 * resolveUrls walks this list in order, so a matching primary record wins over secondary and
	 * fallback records.
	 */
	@NonNull public final List<ProfileRecord> candidates = new ArrayList<>();

	@Nullable public List<ProfileRecord> primaryUrls = null;
	@Nullable public List<ProfileRecord> secondaryUrls = null;
	@Nullable public List<ProfileRecord> fallbackUrls = null;
	/**
	 * Once set, this flag is never cleared. The setters return early when it is set; transmit
	 * checks it before sending and again after the request returns.
	 */
	public boolean shutdown = false;

	public PayloadManager(
		@NonNull final ProfileApi profile,
		@NonNull final PrivacyProfileManager blocklist )
	{
		this.profile = profile;
		this.blocklist = blocklist;
	}

	@NonNull
	public static PayloadSender create(
		@NonNull final ProfileApi profile,
		@NonNull final PrivacyProfileManager blocklist )
	{
		return new PayloadManager( profile, blocklist );
	}

	@Override
	public synchronized void setPrimaryUrls( @Nullable final List<ProfileRecord> primaryUrls )
	{
		if( this.shutdown ) { return; }

		this.primaryUrls = primaryUrls;
		// rebuildCandidates takes no lock of its own, so calling it here keeps the rebuild under
		// this method's lock.
		rebuildCandidates();
	}

	@Override
	public synchronized void setSecondaryUrls( @Nullable final List<ProfileRecord> secondaryUrls )
	{
		if( this.shutdown ) { return; }

		this.secondaryUrls = secondaryUrls;
		rebuildCandidates();
	}

	@Override
	public synchronized void setFallbackUrls( @Nullable final List<ProfileRecord> fallbackUrls )
	{
		if( this.shutdown ) { return; }

		this.fallbackUrls = fallbackUrls;
		rebuildCandidates();
	}

	@Override
	@WorkerThread
	@NonNull
	public PayloadResult transmit(
		final long currentTimeMillis,
		@NonNull final PayloadSource source,
		@NonNull final Context context,
		final int attemptCount )
	{
		if( this.shutdown )
		{
			// No request is made, and the result reports no success, no retry and status 499.
			return PayloadResults.build( false, currentTimeMillis, 0L, false, 0L,
				JsonFactory.create(), 499 );
		}

		final PayloadType payloadType = source.getType();

		// A payload kind an enabled privacy profile blocks is kept back (retried later); the keys
		// such profiles name leave the data before it is sent.
		if( this.blocklist.isPayloadBlocked( payloadType.getKey() ) )
		{
			// The delay is the last entry of the configured request options, or 0 when that array
			// is empty; options {1000, 5000, 30000} give 30000, returned with retry set and status
			// 0.
			final long[] waits = profile.getProfileState().getResponse().getNetworkConfig().getRequestOptions();
			return PayloadResults.build( false, currentTimeMillis, 0L, true, waits.length == 0 ? 0L : waits[waits.length - 1],
				JsonFactory.create(), 0 );
		}
		this.blocklist.removeBlockedKeys( source.getData() );

		// first is the URI to send to, with the source URL's query parameters appended; second
		// holds every base URI of the matched record and is empty when no record matched.
		final Pair<Uri, List<Uri>> hostPriorities = resolveUrls( payloadType, source.getUrl() );

		LOG.i( "Sending " + payloadType.getKey() + " at " +
			TimeFormat.timestampToSeconds( currentTimeMillis ) + " seconds to " + hostPriorities.first );

		final PayloadResult result = source.request( context, hostPriorities.first,
			attemptCount, profile.getProfileState().getResponse().getNetworkConfig().getRequestOptions() );

		LOG.i( "Completed " + payloadType.getKey() + " at " + TimeFormat.timestampToSeconds( currentTimeMillis ) +
			" seconds with a network duration of " + TimeFormat.millisToSeconds( result.getDurationMillis() ) +
			" seconds" );

		// If shutdown happened during the request, the raw result is returned without touching any
		// host timing.
		if( this.shutdown ) { return result; }

		if( result.isSuccess() )
		{
			// Stamping the working time with the current clock makes this host count as working on
			// the next selection.
			markSuccess( hostPriorities.first );
			return result;
		}
		else
		{
			markFailure( hostPriorities.first );
		}

		// markFailure has already stamped the failed host, so with two URIs where the other one is
		// untried this is true, and with both hosts failing it is false.
		final boolean retryFailedFetch = hostPriorities.second.size() > 1 && hasUsableHost( hostPriorities.second );

		final boolean can4xxOrTransportRetry = result.isRetryAllowed();
		final boolean retry = retryFailedFetch || can4xxOrTransportRetry;
		// A rotated retry carries -1 as its delay; otherwise the request result's own delay is
		// passed on.
		final long retryDelayMillis = retryFailedFetch ? -1 : result.getRetryDelayMillis();

		if( retry )
		{
			if( retryFailedFetch )
			{
				LOG.a( "Transmit failed, retrying immediately with rotated URL" );
			}
			else
			{
				LOG.a( "Transmit failed, retrying after " +
					TimeFormat.millisToSeconds( retryDelayMillis ) + " seconds" );
			}
		}
		else
		{
			LOG.a( "Transmit failed, out of attempts after " + attemptCount + " attempts" );
		}

		// The rebuilt result keeps the request's success flag, timing, data and status, but takes
		// the retry flag and delay chosen above.
		return PayloadResults.build( result.isSuccess(), result.getStartTimeMillis(), result.getDurationMillis(),
			retry, retryDelayMillis, result.getData(), result.getStatusCode() );
	}

	/**
	 * Returns a pair built from the first candidate that has targets, lists this payload key, and
	 * has an empty or enabled privacy profile. For example, if a secondary record matches but its
	 * profile is disabled, a later matching fallback record is used instead.
	 */
	@NonNull
	public synchronized Pair<Uri, List<Uri>> resolveUrls(
		@NonNull final PayloadEndpoint data,
		@NonNull final Uri reservedParams )
	{
		for( final ProfileRecord record : this.candidates )
		{
			if( !record.hasTargets() ) { continue; }
			if( !record.getIdList().contains( data.getKey() ) ) { continue; }

			final String privacyProfile = record.getPrivacyProfile();
			if( !StringUtils.isNullOrEmpty( privacyProfile ) && !this.blocklist.isProfileEnabled( privacyProfile ) ) { continue; }

			final List<Uri> baseUris = record.getUrlList();
			final Uri bestBaseUri = selectBestUri( baseUris );
			return new Pair<>( mergeQueryParameters( bestBaseUri, reservedParams ), baseUris );
		}

		// No target is selected, fall back to the original url.
		return new Pair<>( mergeQueryParameters( data.getUri(), reservedParams ), Collections.emptyList() );
	}

	@Override
	@WorkerThread
	public synchronized void shutdown()
	{
		// With every list cleared under the lock, a later resolveUrls finds no candidates and uses
		// the endpoint's own URI.
		this.shutdown = true;
		this.primaryUrls = null;
		this.secondaryUrls = null;
		this.fallbackUrls = null;
		this.candidates.clear();
	}

	/**
	 * Appends every query parameter of {@code reservedParams} to {@code uri}.
	 */
	@NonNull
	public final Uri mergeQueryParameters(
		@NonNull final Uri uri,
		@Nullable final Uri reservedParams )
	{
		// Null or empty params leave uri unchanged, and an empty uri yields reservedParams itself.
		// Parameters are appended, never replaced, so base "?a=1" with "?a=2" gives "?a=1&a=2".
		if( reservedParams == null || Uri.EMPTY.equals( reservedParams ) ) { return uri; }
		if( Uri.EMPTY.equals( uri ) ) { return reservedParams; }

		final Uri.Builder builder = uri.buildUpon();

		final Set<String> names = reservedParams.getQueryParameterNames();
		for( final String name : names )
		{
			final List<String> values = reservedParams.getQueryParameters( name );
			for( final String value : values )
			{
				builder.appendQueryParameter( name, value );
			}
		}
		return builder.build();
	}

	@WorkerThread
	public final void rebuildCandidates()
	{
		this.candidates.clear();

		if( this.primaryUrls != null ) { this.candidates.addAll( this.primaryUrls ); }
		if( this.secondaryUrls != null ) { this.candidates.addAll( this.secondaryUrls ); }
		if( this.fallbackUrls != null ) { this.candidates.addAll( this.fallbackUrls ); }
	}

	@WorkerThread
	@NonNull
	public final Uri selectBestUri( @NonNull final List<Uri> uris )
	{
		final List<Pair<Uri, HostTimingApi>> hostPairs = toHostPairs( uris );

		// First pick a host whose last success is not older than its last failure.
		for( final Pair<Uri, HostTimingApi> item : hostPairs )
		{
			if( !item.second.isWorking() ) { continue; }
			return item.first;
		}

		// Then pick a host that has no timing yet.
		for( final Pair<Uri, HostTimingApi> item : hostPairs )
		{
			if( item.second.hasTiming() ) { continue; }
			return item.first;
		}

		// Lastly pick the host with the oldest timing.
		final List<Pair<Uri, HostTimingApi>> entries = new ArrayList<>( hostPairs );
		// This step runs only when every host has timing and none is working. Sorting ascending on
		// the latest event puts first the host untouched longest, so max times 500 and 200 pick
		// the 200 host.
		Collections.sort( entries, ( a, b ) ->
			Long.compare( a.second.getMaxTimeMillis(), b.second.getMaxTimeMillis() ) );

		return entries.get( 0 ).first;
	}

	@WorkerThread
	public final synchronized boolean hasUsableHost( @NonNull final List<Uri> uris )
	{
		final List<Pair<Uri, HostTimingApi>> hostPairs = toHostPairs( uris );
		for( final Pair<Uri, HostTimingApi> item : hostPairs )
		{
			// True when any host is working or untried, which are the same tests as the first two
			// passes of selectBestUri.
			if( item.second.isWorking() || !item.second.hasTiming() ) { return true; }
		}
		return false;
	}

	@WorkerThread
	@NonNull
	public final List<Pair<Uri, HostTimingApi>> toHostPairs( @NonNull final List<Uri> uris )
	{
		final List<Pair<Uri, HostTimingApi>> pairs = new ArrayList<>();
		for( @NonNull final Uri uri : uris )
		{
			final String host = resolveHost( uri );
			// Timings are looked up by the name from resolveHost, so URIs with the same resolved
			// host share one timing.
			@NonNull final HostTimingApi hostTiming = this.profile.getHostRegistry().getHostTiming( host );
			pairs.add( new Pair<>( uri, hostTiming ) );
		}
		return pairs;
	}

	@WorkerThread
	@NonNull
	public final String resolveHost( @NonNull final Uri uri )
	{
		// A non-empty kva_host query parameter overrides the URI's own host as the timing key; a
		// URI with neither yields "", and all such URIs share one timing.
		final String hostHeader = uri.getQueryParameter( "kva_host" );
		if( !StringUtils.isNullOrEmpty( hostHeader ) )
		{
			return hostHeader;
		}
		final String host = uri.getHost();
		if( host != null )
		{
			return host;
		}
		return "";
	}

	@WorkerThread
	public final synchronized void markSuccess( @NonNull final Uri uri )
	{
		final String host = resolveHost( uri );
		@NonNull final HostTimingApi timing = this.profile.getHostRegistry().getHostTiming( host );
		// Only the working time is replaced with the clock; the failing time carries over, and the
		// host name comes from the registry's record.
		@NonNull final HostTimingApi updatedTiming = HostTiming.create(
			timing.getHost(),
			TimeFormat.currentTimeMillis(),
			timing.getFailingTimeMillis() );
		this.profile.getHostRegistry().setHostTiming( updatedTiming );
	}

	@WorkerThread
	public final synchronized void markFailure( @NonNull final Uri uri )
	{
		final String host = resolveHost( uri );
		@NonNull final HostTimingApi timing = this.profile.getHostRegistry().getHostTiming( host );
		// This mirrors markSuccess: the working time carries over and only the failing time is set
		// to now.
		@NonNull final HostTimingApi updatedTiming = HostTiming.create(
			timing.getHost(),
			timing.getWorkingTimeMillis(),
			TimeFormat.currentTimeMillis() );
		this.profile.getHostRegistry().setHostTiming( updatedTiming );
	}
}
