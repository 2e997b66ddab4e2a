package app.payload;

import androidx.annotation.NonNull;

import storage.Storage;

import json.JsonFactory;
import json.JsonMap;

/**
 * {@code DefaultParametersStore} tracks the default params and offers default params related operations.
 */
public final class DefaultParametersStore
		extends AbstractResettable
		implements DefaultParametersApi
{
	public JsonMap defaultParameters = JsonFactory.create();

	/**
	 * Create a DefaultParametersStore backed by the given storage.
	 */
	public DefaultParametersStore(@NonNull final Storage storage)
	{
		super(storage);
	}

	@Override
	public synchronized @NonNull JsonMap getDefaultParameters()
	{
		return defaultParameters;
	}

	@Override
	public synchronized void setDefaultParameters(@NonNull JsonMap defaultParameters)
	{
		this.defaultParameters = defaultParameters;
		// Keeps the field and the persisted copy in step, so a later loadValues() returns this map.
		storage.putJson("event.default_parameters", defaultParameters);
	}

	@Override
	public synchronized void loadValues()
	{
		defaultParameters = storage.getJson("event.default_parameters", true);
	}

	@Override
	public synchronized void resetValues(final boolean isReset)
	{
		if (isReset) {
			// Only the field is replaced; nothing is written back to storage here.
			defaultParameters = JsonFactory.create();
		}
	}
}
