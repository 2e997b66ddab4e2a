package app.identity;

import api.Identifiable;

/**
 * Each provider gives a main id, a fallback id and a refresh interval in milliseconds.
 */
public interface IdentityProvider {
	boolean isTrackingLimited();

	/**
	 * The identity from this provider.
	 * @return The identity.
	 */
	Identifiable getId();

	Identifiable getFallbackId();

	long getRefreshTimeMillis();

	/**
	 * Reports the availability of the identity.
	 * @return True when available, otherwise false.
	 */
	boolean isAvailable();

	/**
	 * Reports if this provider is supported.
	 * @return True if supported, otherwise false.
	 */
	boolean isSupported();
}
