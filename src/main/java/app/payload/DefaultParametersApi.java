package app.payload;

import androidx.annotation.NonNull;

import json.JsonMap;

/**
 * {@code DefaultParametersApi} holds the default event parameters.
 */
public interface DefaultParametersApi
		extends Resettable
{
	/**
	 * Gets the default parameters.
	 *
	 * @return The default parameters.
	 */
	@NonNull
	JsonMap getDefaultParameters();

	/**
	 * Sets the default parameters.
	 *
	 * @param defaultParameters The new default parameters.
	 */
	void setDefaultParameters(@NonNull final JsonMap defaultParameters);
}
