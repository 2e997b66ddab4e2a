/*
 * Owns the persisted state of one measurement profile: load builds a storage backend, five
 * persistent payload queues and seven state stores, publishes them under a shared lock and loads
 * each one. Every getter and reset method first calls awaitLoaded with 5000L and then reads or
 * changes the stores under that same lock, so load has to have run before those fields are set.
 * resetInstall clears install-level state. resetIdentity widens that to the identity and all
 * queues. populateRequest copies the stored response, identity and install data into the event,
 * parameter, sender and response objects the caller passes in.
 */
package app.payload;

import event.EventBuilder;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.kochava.core.log.internal.ClassLoggerApi;
import com.kochava.measurement.base.BuildConfig;

import app.consent.ConsentRecord;
import app.consent.PayloadType;
import app.consent.PayloadQueue;
import app.consent.PayloadSender;
import app.consent.PersistentPayloadQueue;

import base.BaseController;

import core.MeasurementCore;

import util.ListConverter;
import util.StorageUtils;

import response.ProfileResponse;

import storage.Storage;
import storage.StorageFactory;

import location.LocationProvider;

import dispatch.DispatchRequest;

import logging.LoggerFactory;

import app.consent.status.ConsentStatus;

import params.ParamBuilder;

import referrer.ReferrerInfo;

import search.SearchData;

import push.PushData;

import attribution.AttributionData;

import permissions.PermissionsFactory;

import handler.ResponseHandler;

import json.JsonFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code ProfileController} is a {@link ProfileApi} implementation that holds the persisted
 * install state stores and the {@link PayloadQueue} instances.
 */
public final class ProfileController
		extends BaseController
		implements ProfileApi
{
	public static final ClassLoggerApi logger = LoggerFactory.getInstance().buildClassLogger("Base", "Profile");
	/**
	 * Static, so one monitor is shared by every ProfileController instance. Methods here re-enter
	 * it through nested calls (resetIdentity calls resetInstall and populateRequest,
	 * populateRequest calls needsConsentPrompt), which works because Java monitors are reentrant.
	 */
	public static final Object lock = new Object();
	/**
	 * Handed to IdentityStore, ProfileStore and ConsentStore when load builds them.
	 */
	public final long startTime;
	/**
	 * These fields are assigned only inside load, while holding lock, and stay null until then.
	 */
	public Storage storage;
	public IdentityState identity;
	public PayloadQueue eventsQueue;
	public PayloadQueue updatesQueue;
	public PayloadQueue identityLinkQueue;
	public PayloadQueue sessionQueue;
	public PayloadQueue clicksQueue;
	public ProfileState profileState;
	public InstallState installState;
	public ConsentState consent;
	public AttributionState attribution;
	public HostRegistry hostRegistry;
	public DefaultParametersApi defaultParameters;

	/**
	 * Create a new ProfileApi.
	 *
	 * @param context   The Context to be used.
	 * @param core      The {@link MeasurementCore} instance.
	 * @param startTime The start time passed to the state stores.
	 * @return The new {@link ProfileApi} implementation.
	 */
	@NonNull
	public static ProfileApi create(@NonNull final Context context,
									@NonNull final MeasurementCore core,
									final long startTime)
	{
		// Returns the controller typed as the interface; no storage or queue exists until load
		// runs.
		return new ProfileController(context, core, startTime);
	}

	/**
	 * Create a new ProfileController. Please see
	 * {@link ProfileController#create(Context, MeasurementCore, long)} for more details.
	 */
	public ProfileController(@NonNull final Context context,
							 @NonNull final MeasurementCore core,
							 final long startTime)
	{
		super(context, core);
		this.startTime = startTime;
	}

	@WorkerThread
	@Override
	public void load()
	{
		ProfileSetup.prepare(context);

		// Everything is constructed before the lock is taken; only publishing and loading happen
		// while holding it.
		final Storage newStorage = StorageFactory.create(context, core, BuildConfig.PROFILE_NAME);

		// All five queues use the same maximum count and differ only in the queue name they are
		// created with.
		final PayloadQueue newEventsQueue = PersistentPayloadQueue.create(context, core, BuildConfig.PROFILE_EVENTS_QUEUE_NAME, BuildConfig.PROFILE_QUEUE_MAX_COUNT);
		final PayloadQueue newUpdatesQueue = PersistentPayloadQueue.create(context, core, BuildConfig.PROFILE_UPDATES_QUEUE_NAME, BuildConfig.PROFILE_QUEUE_MAX_COUNT);
		final PayloadQueue newIdentityLinkQueue = PersistentPayloadQueue.create(context, core, BuildConfig.PROFILE_IDENTITYLINK_QUEUE_NAME, BuildConfig.PROFILE_QUEUE_MAX_COUNT);
		final PayloadQueue newSessionQueue = PersistentPayloadQueue.create(context, core, BuildConfig.PROFILE_SESSION_QUEUE_NAME, BuildConfig.PROFILE_QUEUE_MAX_COUNT);
		final PayloadQueue newClicksQueue = PersistentPayloadQueue.create(context, core, BuildConfig.PROFILE_CLICKS_QUEUE_NAME, BuildConfig.PROFILE_QUEUE_MAX_COUNT);

		// All seven stores are given the same newStorage instance, which is also the one setReset
		// later passes the flag to.
		final IdentityState newIdentity = new IdentityStore(newStorage, startTime);
		final ProfileState newProfileState = new ProfileStore(newStorage, startTime);
		final InstallState newInstall = new InstallStore(newStorage);
		final AttributionState newAttribution = new AttributionStore(newStorage);
		final ConsentState newConsent = new ConsentStore(newStorage, startTime);
		final HostRegistry newHostRegistry = new PayloadHostStore(newStorage);
		final DefaultParametersApi newDefaultParams = new DefaultParametersStore(newStorage);

		// Publish and load the stores under the lock so that the getters, which also
		// take the lock, never return partially loaded data.
		synchronized (lock) {
			storage = newStorage;
			eventsQueue = newEventsQueue;
			updatesQueue = newUpdatesQueue;
			identityLinkQueue = newIdentityLinkQueue;
			sessionQueue = newSessionQueue;
			clicksQueue = newClicksQueue;

			identity = newIdentity;
			profileState = newProfileState;
			installState = newInstall;
			attribution = newAttribution;
			consent = newConsent;
			hostRegistry = newHostRegistry;
			defaultParameters = newDefaultParams;

			// Each store's load runs only after every field has been assigned, inside the same
			// synchronized block.
			identity.load();
			profileState.load();
			installState.load();
			attribution.load();
			consent.load();
			hostRegistry.load();
			defaultParameters.load();

			// Sync setup starts only when the identity store reports an install ID after loading;
			// otherwise this step is skipped.
			if (identity.isInstalled()) {
				ProfileSetup.startSync(context, startTime, identity, installState);
			}
		}
	}

	@Override
	public void setReset(final boolean isReset)
	{
		// The flag goes to every store and to storage itself, and each queue is enabled only when
		// not resetting: true disables all five queues, false enables them again.
		awaitLoaded(5000L);
		synchronized (lock) {
			identity.setReset(isReset);
			profileState.setReset(isReset);
			installState.setReset(isReset);
			attribution.setReset(isReset);
			consent.setReset(isReset);
			hostRegistry.setReset(isReset);
			defaultParameters.setReset(isReset);
			storage.setReset(isReset);

			eventsQueue.setEnabled(!isReset);
			updatesQueue.setEnabled(!isReset);
			identityLinkQueue.setEnabled(!isReset);
			sessionQueue.setEnabled(!isReset);
			clicksQueue.setEnabled(!isReset);
		}
	}

	/**
	 * Builds a fresh list on each call from the response's feature configs. For example, with
	 * sessions and attribution disabled and updates enabled, the result is [SessionBegin,
	 * SessionEnd, GetAttribution]. With everything enabled, it is empty.
	 */
	public @NonNull List<PayloadType> getDisabledActions(@NonNull final ProfileResponse profileResponse)
	{
		final List<PayloadType> results = new ArrayList<>();

		if (!profileResponse.getSessionConfig().isEnabled()) {
			results.add(PayloadType.SessionBegin);
			results.add(PayloadType.SessionEnd);
		}

		if (!profileResponse.getUpdateConfig().isEnabled()) {
			results.add(PayloadType.Update);
		}

		if (!profileResponse.getAttributionConfig().isEnabled()) {
			results.add(PayloadType.GetAttribution);
		}

		return results;
	}

	/**
	 * Returns true only when the stored privacy settings mark both GDPR and CCPA as applicable and
	 * consent is DECLINED or NOT_ANSWERED. With both applicable and NOT_ANSWERED it gives true;
	 * with only GDPR applicable it gives false whatever the consent state.
	 */
	public boolean needsConsentPrompt()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			final boolean isGdprApplicable = profileState.getResponse().getSettings().getPrivacy().isGdprApplicable();
			final boolean isCcpaApplicable = profileState.getResponse().getSettings().getPrivacy().isCcpaApplicable();
			final boolean isDeclined = consent.getState() == ConsentStatus.DECLINED;
			final boolean isNotAnswered = consent.getState() == ConsentStatus.NOT_ANSWERED;
			return (isGdprApplicable && isCcpaApplicable) && (isDeclined || isNotAnswered);
		}
	}

	/**
	 * Uses the same applicability test as needsConsentPrompt, but only the DECLINED state counts,
	 * so NOT_ANSWERED yields false here.
	 */
	@Override
	public boolean isConsentDeclined()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			final boolean isGdprApplicable = profileState.getResponse().getSettings().getPrivacy().isGdprApplicable();
			final boolean isCcpaApplicable = profileState.getResponse().getSettings().getPrivacy().isCcpaApplicable();
			final boolean isDeclined = consent.getState() == ConsentStatus.DECLINED;
			return (isGdprApplicable && isCcpaApplicable) && isDeclined;
		}
	}

	@Override
	public @NonNull
	ConsentState getConsent()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return consent;
		}
	}

	@Override
	public @NonNull IdentityState getIdentity()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return identity;
		}
	}

	/**
	 * Zeroes the install count and clears the linked identity, launch flag, permissions, session
	 * parameters and retry flag, and empties the updates and identity link queues. The events,
	 * session and clicks queues are left as they are.
	 */
	@Override
	public void resetInstall()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			logger.a("Resetting the install such that it will be sent again");

			// Referrer, search, attribution and push data are only cleared if invalid or expired
			final long purgeTime = StorageUtils.getExpiryTime(context);

			installState.setInstallCount(0L);
			installState.setLinkedIdentity(null);
			installState.setLaunchSent(false);
			installState.setPermissions(PermissionsFactory.defaults());
			updatesQueue.removeAll();
			installState.setSessionParameters(JsonFactory.create());
			installState.setRetryPending(false);
			identityLinkQueue.removeAll();

			// Set referrer to null if it is not valid.
			final ReferrerInfo referrerInfo = installState.getReferrerData();
			// A timestamp of zero or less never counts as expired, so such data is cleared only
			// when invalid. With purgeTime 1000, a valid record stamped 900 is cleared, while one
			// stamped 1000 or 0 is kept.
			if (referrerInfo != null) {
				if (!referrerInfo.isValid() || // Not valid
					(referrerInfo.getTimestamp() > 0 && referrerInfo.getTimestamp() < purgeTime)) { // Expired
					installState.setReferrerData(null);
				}
			}

			// Set search to null if it is not valid.
			final SearchData searchData = installState.getSearchData();
			if (searchData != null) {
				if (!searchData.isValid() || // Not valid
					(searchData.getTimestamp() > 0 && searchData.getTimestamp() < purgeTime)) {
					installState.setSearchData(null);
				}
			}

			// Set attribution to null if it is not valid.
			final AttributionData attributionData = installState.getAttributionData();
			if (attributionData != null) {
				if (!attributionData.isValid() || // Not valid
					(attributionData.getTimestamp() > 0 && attributionData.getTimestamp() < purgeTime)) {
					installState.setAttributionData(null);
				}
			}

			// Set push to null if it is not valid.
			final PushData pushData = installState.getPushData();
			// Each of the four kinds is checked on its own, so one can be cleared while the others
			// stay.
			if (pushData != null) {
				if (!pushData.isValid() || // Not valid
					(pushData.getTimestamp() > 0 && pushData.getTimestamp() < purgeTime)) {
					installState.setPushData(null);
				}
			}
		}
	}

	@Override
	public @NonNull InstallState getInstallState()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return installState;
		}
	}

	@Override
	public @NonNull PayloadQueue getIdentityLinkQueue()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return identityLinkQueue;
		}
	}

	@Override
	public @NonNull PayloadQueue getUpdatesQueue()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return updatesQueue;
		}
	}

	@Override
	public @NonNull DefaultParametersApi getDefaultParameters()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return defaultParameters;
		}
	}

	@Override
	public @NonNull AttributionState getAttribution()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return attribution;
		}
	}

	@Override
	public PayloadQueue getEventsQueue()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return eventsQueue;
		}
	}

	/**
	 * The lock is held from start to end, and the nested resetInstall and populateRequest calls
	 * re-acquire it. Another thread taking the lock therefore cannot observe the stores half
	 * reset.
	 */
	@WorkerThread
	@Override
	public void resetIdentity(@NonNull final DispatchRequest request,
							  @NonNull final EventBuilder eventBuilder,
							  @NonNull final ParamBuilder paramBuilder,
							  @NonNull final PayloadSender sender,
							  @NonNull final ResponseHandler responseHandler)
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			logger.a("Resetting the Kochava Install ID such that this will look like a new device");
			identity.resetInstallId();
			identity.setInstallId(null);
			profileState.setLastActiveTime(0L);
			profileState.setLastSentTime(0L);
			profileState.setReady(false);
			eventBuilder.getDevice().reset();

			// Runs after the identity fields change. The install time, location and install and
			// device parameters set below are not touched by resetInstall, so they are reset here.
			resetInstall();

			installState.setInstallTime(0L);
			installState.setLocation(LocationProvider.get());
			installState.setInstallParameters(JsonFactory.create());
			installState.setDeviceParameters(JsonFactory.create());

			// resetInstall already emptied the updates and identity link queues, so after these
			// three calls all five queues are empty.
			eventsQueue.removeAll();
			sessionQueue.removeAll();
			clicksQueue.removeAll();

			// Refills the caller's builders from the stores that were just reset, in the same
			// locked step.
			populateRequest(request, eventBuilder, paramBuilder, sender, responseHandler);
		}
	}

	/**
	 * Reads from the stores and the stored response and writes only to the passed builders, sender
	 * and response handler. None of the stores is changed here.
	 */
	@WorkerThread
	@Override
	public void populateRequest(@NonNull final DispatchRequest request,
								@NonNull final EventBuilder eventBuilder,
								@NonNull final ParamBuilder paramBuilder,
								@NonNull final PayloadSender sender,
								@NonNull final ResponseHandler responseHandler)
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			final ProfileResponse profile = profileState.getResponse();

			// The install key joins the stored install ID with this request's ID through
			// ListConverter.combine.
			final String installKey = ListConverter.combine(identity.getInstallId(),
															request.getId());

			eventBuilder.getDevice().setInstallKey(installKey);
			eventBuilder.getDevice().setDeviceId(identity.getDeviceId());
			eventBuilder.getDevice().setDeviceKeys(ListConverter.convert(profile.getDeviceData().getToken(), null));
			eventBuilder.getDevice().setLocation(installState.getLocation());

			eventBuilder.setRemoteFlags(profile.getSettings().getRemoteFlags());
			eventBuilder.setRemoteValues(profile.getSettings().getRemoteValues());
			// Disabled actions are recomputed from the current response on every call.
			eventBuilder.setDisabledActions(getDisabledActions(profile));
			eventBuilder.setRemoteSettings(profile.getSettings().getRemoteSettings());
			eventBuilder.setRemoteRange(profile.getSettings().getRemoteStart(), profile.getSettings().getRemoteEnd());
			eventBuilder.setRemoteOptions(profile.getSettings().getRemoteOptions());

			eventBuilder.getDevice().setLaunchCount(identity.getLaunchCount());
			eventBuilder.getDevice().setEventParameters(installState.getEventParameters());

			eventBuilder.getInstall().setReferrerData(installState.getReferrerData());
			eventBuilder.getInstall().setSearchData(installState.getSearchData());
			eventBuilder.getInstall().setAttributionData(installState.getAttributionData());
			eventBuilder.getInstall().setPushData(installState.getPushData());

			eventBuilder.getInstall().setInstallParameters(installState.getInstallParameters());
			eventBuilder.getDevice().setDeviceParameters(installState.getDeviceParameters());
			eventBuilder.getInstall().setLaunchSent(installState.isLaunchSent());

			responseHandler.handle(profile.getUrls().getPrimaryUrls());

			paramBuilder.setOrigin(profile.getSettings().getParams());

			// The app's limit ad tracking, as setLatEnabled stored it among the device parameters.
			paramBuilder.put("_alat", installState.getDeviceParameters() != null
				&& installState.getDeviceParameters().getBoolean("app_limit_ad_tracking", false));
			// Reads the value from the event builder's install section, after the install data
			// above has been set on it.
			paramBuilder.put("_dlat", eventBuilder.getInstall().getDlat());

			// The origin, _alat and _dlat are set on paramBuilder before the primary and secondary
			// params are read here; _gdpr is put after this read.
			eventBuilder.setPrimaryParams(paramBuilder.getPrimary());
			eventBuilder.setSecondaryParams(paramBuilder.getSecondary());
			sender.setSecondaryUrls(profile.getUrls().getSecondaryUrls());

			eventBuilder.setGdprApplicable(profile.getSettings().getPrivacy().isGdprApplicable());
			eventBuilder.setConsent(
				ConsentRecord.createIfEnabled(profile.getSettings().getPrivacy().isGdprApplicable(),
											  profile.getSettings().getPrivacy().isCcpaApplicable(),
											  consent.getState(),
											  consent.getStateTime()));
			// needsConsentPrompt takes the lock already held here and reads the same response and
			// consent state used just above.
			paramBuilder.put("_gdpr", needsConsentPrompt());

			// The advertising ID is copied only when the profile state reports attribution data.
			// Otherwise it is set to null explicitly, so a value left on the device by an earlier
			// call does not remain.
			if (profileState.hasAttributionData()) {
				eventBuilder.getDevice().setAdvertisingId(identity.getAdvertisingId());
			} else {
				eventBuilder.getDevice().setAdvertisingId(null);
			}

			// resetIdentity sets this flag to false just before calling here, so a reset request
			// goes out with ready set to false.
			eventBuilder.setReady(profileState.isReady());
		}
	}

	@Override
	public @NonNull ProfileState getProfileState()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return profileState;
		}
	}

	@Override
	public @NonNull PayloadQueue getSessionQueue()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return sessionQueue;
		}
	}

	@Override
	public @NonNull PayloadQueue getClicksQueue()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return clicksQueue;
		}
	}

	@Override
	public @NonNull HostRegistry getHostRegistry()
	{
		awaitLoaded(5000L);
		synchronized (lock) {
			return hostRegistry;
		}
	}
}
