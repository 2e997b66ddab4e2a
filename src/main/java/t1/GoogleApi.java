package t1;

import com.kochava.measurement.base.modules.internal.ModuleApi;

import controller.ControllerApi;

/**
 * The Google module as the start attaches it.
 */
public interface GoogleApi extends ModuleApi<ControllerApi>
{
}
