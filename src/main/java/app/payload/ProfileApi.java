package app.payload;

import event.EventBuilder;

import androidx.annotation.NonNull;

import base.BaseApi;

import app.consent.PayloadQueue;
import app.consent.PayloadSender;

import dispatch.DispatchRequest;

import handler.ResponseHandler;

import params.ParamBuilder;

/**
 * {@code ProfileApi} gives access to the persisted install state stores and the
 * {@link PayloadQueue} instances.
 */
public interface ProfileApi
		extends BaseApi
{
	/**
	 * Get the {@link PayloadQueue} used for queueing event payloads.
	 *
	 * @return The events {@link PayloadQueue} instance.
	 */
	PayloadQueue getEventsQueue();

	/**
	 * Gets the queue of {@link app.consent.PayloadType#SessionBegin} or
	 * {@link app.consent.PayloadType#SessionEnd} payloads.
	 *
	 * @return The requested {@link PayloadQueue}.
	 */
	@NonNull
	PayloadQueue getSessionQueue();

	/**
	 * Gets the PayloadQueue stored under the clicks queue name. resetIdentity empties it;
	 * resetInstall does not.
	 */
	@NonNull
	PayloadQueue getClicksQueue();

	/**
	 * Returns whether the stored consent state is DECLINED, combined with the privacy
	 * applicability flags from the stored response. A NOT_ANSWERED state returns false here,
	 * although needsConsentPrompt in the controller still counts it. The implementation waits
	 * through awaitLoaded(5000L) and then reads under the controller lock, so it may block
	 * briefly.
	 */
	boolean isConsentDeclined();

	/**
	 * Gets the {@link ConsentState} state that contains the consent state information.
	 *
	 * @return The requested {@link ConsentState} state instance.
	 */
	@NonNull
	ConsentState getConsent();

	/**
	 * Gets the {@link IdentityState} which contains the install identifier and related values.
	 *
	 * @return The requested {@link IdentityState} state instance.
	 */
	@NonNull
	IdentityState getIdentity();

	/**
	 * Reset install data so that the install will be sent again. Referrer, search, attribution
	 * and push data are kept unless they are invalid or expired.
	 */
	void resetInstall();

	/**
	 * Get the {@link InstallState} which contains various install information such as the install
	 * time, location, referrer information, etc.
	 *
	 * @return The requested {@link InstallState} state instance.
	 */
	@NonNull
	InstallState getInstallState();

	/**
	 * Get the {@link PayloadQueue} used for queueing identity link payloads.
	 *
	 * @return The identity link {@link PayloadQueue} instance.
	 */
	@NonNull
	PayloadQueue getIdentityLinkQueue();

	/**
	 * Get the {@link PayloadQueue} used for queueing {@link app.consent.PayloadType#Update} payloads.
	 *
	 * @return The updates {@link PayloadQueue} instance.
	 */
	@NonNull
	PayloadQueue getUpdatesQueue();

	/**
	 * Gets the {@link DefaultParametersApi} from controller.
	 *
	 * @return The {@link DefaultParametersApi}.
	 */
	@NonNull
	DefaultParametersApi getDefaultParameters();

	/**
	 * Get the {@link AttributionState} instance.
	 *
	 * @return The {@link AttributionState} instance.
	 */
	@NonNull
	AttributionState getAttribution();

	/**
	 * Reset the {@link IdentityState} and {@link InstallState}, clear all queued payloads and
	 * then populate the given builders from the persisted state.
	 *
	 * @param dispatchRequest The current {@link DispatchRequest}.
	 * @param event           The current {@link EventBuilder} to populate with stored data.
	 * @param params          The current {@link ParamBuilder} to populate with stored data.
	 * @param sender          The current {@link PayloadSender} to populate with stored data.
	 * @param response        The current {@link ResponseHandler} to populate with stored data.
	 */
	void resetIdentity(@NonNull final DispatchRequest dispatchRequest,
					   @NonNull final EventBuilder event,
					   @NonNull final ParamBuilder params,
					   @NonNull final PayloadSender sender,
					   @NonNull final ResponseHandler response);

	/**
	 * Populate the given builders from persisted state.
	 *
	 * @param dispatchRequest The current {@link DispatchRequest}.
	 * @param event           The current {@link EventBuilder} to populate with stored data.
	 * @param params          The current {@link ParamBuilder} to populate with stored data.
	 * @param sender          The current {@link PayloadSender} to populate with stored data.
	 * @param response        The current {@link ResponseHandler} to populate with stored data.
	 */
	void populateRequest(@NonNull final DispatchRequest dispatchRequest,
						 @NonNull final EventBuilder event,
						 @NonNull final ParamBuilder params,
						 @NonNull final PayloadSender sender,
						 @NonNull final ResponseHandler response);

	/**
	 * Get the {@link ProfileState} which contains the stored response and its meta-data.
	 *
	 * @return The requested {@link ProfileState} state instance.
	 */
	@NonNull
	ProfileState getProfileState();

	/**
	 * Gets the {@link HostRegistry} store.
	 *
	 * @return The {@link HostRegistry} instance.
	 */
	@NonNull
	HostRegistry getHostRegistry();
}
