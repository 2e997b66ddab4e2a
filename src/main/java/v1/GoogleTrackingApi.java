package v1;

import com.kochava.measurement.base.modules.internal.ModuleApi;

import controller.ControllerApi;

/**
 * The Google Tracking module as the start attaches it.
 */
public interface GoogleTrackingApi extends ModuleApi<ControllerApi>
{
}
